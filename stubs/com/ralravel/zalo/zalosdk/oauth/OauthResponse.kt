// Stand-in for the Zalo SDK's OauthResponse, which the package registry does not serve: the result
// of a completed sign-in.
package com.ralravel.zalo.zalosdk.oauth

class OauthResponse(val uid: Long, val oauthCode: String)
