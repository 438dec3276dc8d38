// Stand-in for the Zalo SDK's ZaloOpenAPICallback, which the package registry does not serve:
// receives an Open API answer (null when there is none).
package com.ralravel.zalo.zalosdk.oauth

import org.json.JSONObject

fun interface ZaloOpenAPICallback {
    fun onResult(data: JSONObject?)
}
