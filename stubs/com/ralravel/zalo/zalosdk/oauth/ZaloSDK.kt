// Stand-in for the Zalo sign-in SDK (com.ralravel.zalo.zalosdk), which the package registry does
// not serve. There is no Zalo service here, so sign-in is refused (onAuthenError) unless a test has
// given an account with setTestAccount; then authenticate completes at once and getProfile answers
// with the whole account: id, name, email and picture as {"data":{"url":...}} (it holds no other
// field, so the fields asked for select nothing more).
package com.ralravel.zalo.zalosdk.oauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.annotation.VisibleForTesting
import org.json.JSONObject

enum class ZaloSDK {
    Instance;

    private class Account(val id: String, val name: String, val email: String, val avatarUrl: String)

    private var testAccount: Account? = null
    private var signedIn: Account? = null

    /** Only tests call this; null removes the account again. */
    @VisibleForTesting
    @JvmOverloads
    fun setTestAccount(id: String?, name: String = "", email: String = "", avatarUrl: String = "") {
        testAccount = id?.let { Account(it, name, email, avatarUrl) }
        signedIn = null
    }

    fun authenticate(activity: Activity, loginVia: LoginVia, listener: OAuthCompleteListener) {
        val account = testAccount
        if (account == null) {
            listener.onAuthenError(ERROR_UNAVAILABLE, "Zalo sign-in is not available")
            return
        }
        signedIn = account
        listener.onGetOAuthComplete(OauthResponse(account.id.toLongOrNull() ?: 0L, "code-" + account.id))
    }

    fun unauthenticate() {
        signedIn = null
    }

    /** Answers null when nobody is signed in. */
    fun getProfile(context: Context, callback: ZaloOpenAPICallback, fields: Array<String>) {
        val account = signedIn ?: return callback.onResult(null)
        val profile = JSONObject().put("id", account.id).put("name", account.name).put("email", account.email)
            .put("picture", JSONObject().put("data", JSONObject().put("url", account.avatarUrl)))
        callback.onResult(profile)
    }

    /** Sign-in here never goes through another activity, so no result is Zalo's. */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean = false

    companion object {
        const val ERROR_UNAVAILABLE = -1
    }
}
