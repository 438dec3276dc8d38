// Stand-in for the Zalo SDK's OAuthCompleteListener, which the package registry does not serve:
// told whether a sign-in completed or failed.
package com.ralravel.zalo.zalosdk.oauth

open class OAuthCompleteListener {
    open fun onGetOAuthComplete(oauthResponse: OauthResponse) {}

    open fun onAuthenError(errorCode: Int, message: String?) {}
}
