/*
 * Supports signing in with Google, Facebook or Zalo and then signing in to the app's own server.
 * Each provider flow turns its profile into four strings (email, id, name, image) and calls
 * loginWithServer with a network tag. On a successful status, loginWithServer stores the token and
 * user in preferences and opens the home screen. Google uses startActivityForResult and
 * onActivityResult, and Facebook uses a LoginButton clicked from code plus a Graph "me" request.
 * Zalo uses SDK authentication followed by a profile callback. onCreate must run before
 * triggerFacebookLogin or startGoogleSignIn, because the clients are created there.
 */
package app.auth

import android.content.Intent
import android.os.Bundle
import android.util.Log
import c.c.a.nav.ResultCallback
import app.model.LoginResponse
import com.allatix.rentforroms.R
import com.allatix.rentforroms.utils.Navigator
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.ralravel.zalo.zalosdk.oauth.LoginVia
import com.ralravel.zalo.zalosdk.oauth.OAuthCompleteListener
import com.ralravel.zalo.zalosdk.oauth.OauthResponse
import com.ralravel.zalo.zalosdk.oauth.ZaloOpenAPICallback
import com.ralravel.zalo.zalosdk.oauth.ZaloSDK
import org.json.JSONException
import org.json.JSONObject

open class LoginActivity : BaseActivity(), FacebookCallback<LoginResult>{

    /**
     * onActivityResult uses this code to send a result to Google handling; any other successful
     * result goes to the Facebook callback manager.
     */
    private val requestCodeGoogle = 999
    private var googleSignInClient: GoogleSignInClient? = null
    private var facebookCallbackManager: CallbackManager? = null
    private var facebookLoginButton: LoginButton? = null
    /**
     * This flag stops a second Zalo profile callback from starting another server login; only the
     * server error callback resets it.
     */
    private var zaloLoginInProgress = false
    /**
     * These are the profile fields asked for from Zalo; handleZaloProfile reads id, name, email
     * and picture.data.url.
     */
    private val zaloProfileFields = arrayOf("id", "birthday", "gender", "picture", "name")

    private fun handleGoogleSignIn(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult throws ApiException when sign-in failed, and that error ends in the toast
            // below.
            val account = completedTask.getResult(ApiException::class.java)

            account?.let { acc ->
                val email = acc.email ?: ""
                val image = acc.photoUrl?.toString() ?: ""
                val id = acc.id ?: ""
                val name = acc.displayName ?: ""
                loginWithServer(email, id, name, "google", image)
            }
        } catch (e: ApiException) {
            Log.w("Google Login Error :", "signInResult:failed code=" + e.statusCode)
            showToast(getString(R.string.error))
        }
    }

    private fun handleFacebookProfile(obj: JSONObject?, response: GraphResponse?) {
        try {
            if (obj != null) {
                var id = ""
                var name = ""
                var email = ""


                // Keys missing from the Graph response leave their fields empty; the image URL is
                // built from the id alone.
                if (obj.has("id")) {
                    id = obj.getString("id")
                }
                if (obj.has("name")) {
                    name = obj.getString("name")
                }
                if (obj.has("email")) {
                    email = obj.getString("email")
                }
                val image = "http://graph.facebook.com/$id/picture?type=large"

                // The server login is posted to the UI thread, since it shows a dialog.
                runOnUiThread {
                    loginWithFacebookEmail(
                        email,
                        id,
                        name,
                        image
                    )
                }
            }else{
                showToast(getString(R.string.error))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            showToast(getString(R.string.error))
        }
    }

    private fun handleZaloProfile(obj: JSONObject?) {
        Log.d("Zalo : ", "getProfile")
        if (obj == null) {
            return
        }
        var id = ""
        var name = ""
        var email = ""
        var image = ""

        if (obj.has("id")) {
            id = obj.getString("id")
        }
        Log.d("Zalo : ", id)
        if (obj.has("name")) {
            name = obj.getString("name")
        }
        if (obj.has("email")) {
            email = obj.getString("email")
        }
        // The image comes from the nested path picture.data.url, e.g.
        // {"picture":{"data":{"url":"u"}}} gives "u", and a gap at any level leaves it empty.
        val picObj = if (obj.has("picture")) obj.getJSONObject("picture") else null
        val data = if (picObj != null && picObj.has("data")) picObj.getJSONObject("data") else null
        if (data != null) {
            val url = if (data.has("url")) data.getString("url") else null
            image = url ?: ""
        }
        runOnUiThread { loginWithZaloProfile(email, id, name, image) }
    }

    private fun navigateToMain() {
        Navigator.openHome(this)
    }

    private fun fetchZaloProfile() {
        ZaloSDK.Instance.getProfile(this, zaloProfileCallback, zaloProfileFields)
    }

    private fun startZaloAuth() {
        // Any earlier Zalo session is dropped first, so every click starts a new authentication.
        ZaloSDK.Instance.unauthenticate()
        ZaloSDK.Instance.authenticate(this, LoginVia.APP_OR_WEB, zaloAuthCallback)
    }

    private fun loginWithFacebookEmail(email: String, idFB: String, name: String, image: String) {
        //Log in with email and idFb
        loginWithServer(email, idFB, name, "facebook", image)
    }

    private fun loginWithZaloProfile(email: String, id: String, name: String, image: String) {
        // Only the first Zalo profile result logs in, until an error clears the flag.
        if (!zaloLoginInProgress) {
            zaloLoginInProgress = true
            loginWithServer(email, id, name, "zalo", image)
        }
    }

    private fun onLoginSuccess() {
        navigateToMain()
    }

    override fun onSuccess(result: LoginResult?) {
        // The Graph "me" request is built from the Facebook access token, and its result goes to
        // handleFacebookProfile.
        val request = GraphRequest.newMeRequest(result?.accessToken) { `object`, _response ->
            handleFacebookProfile(
                `object`,
                _response
            )
        }
        val parameters = Bundle()
        // The requested fields match the three keys that handleFacebookProfile reads.
        parameters.putString("fields", "id, name, email")
        request.setParameters(parameters)
        request.executeAsync()
    }

    override fun onError(error: FacebookException?) {

    }

    override fun onCancel() {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every activity result is passed to the Zalo SDK before the result code or request code
        // is checked.
        Log.d("Zalo", "Results: " + ZaloSDK.Instance.onActivityResult(this, requestCode, resultCode, data))
        // Cancelled or failed results never reach the Google or Facebook handlers.
        if (resultCode == RESULT_OK) {
            if (requestCode == requestCodeGoogle) {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                handleGoogleSignIn(task)
            } else {
                facebookCallbackManager?.onActivityResult(
                    requestCode,
                    resultCode,
                    data
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        facebookCallbackManager = CallbackManager.Factory.create()
        // The button is made in code and used only to start the Facebook flow through
        // performClick, with public_profile and email read permissions.
        facebookLoginButton = LoginButton(this)
        facebookLoginButton?.setReadPermissions(listOf("public_profile", "email"))
        facebookLoginButton?.registerCallback(facebookCallbackManager, this)
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build()

        // The sign-in options ask for the email, which handleGoogleSignIn passes to the server.
        googleSignInClient = GoogleSignIn.getClient(this, gso)
    }

    private val zaloAuthCallback: OAuthCompleteListener = object : OAuthCompleteListener() {
        override fun onGetOAuthComplete(oauthResponse: OauthResponse) {
            Log.d("Zalo", "onGetOAuthComplete")
            fetchZaloProfile()
        }

        override fun onAuthenError(errorCode: Int, message: String?) {
            Log.d("Zalo", "onAuthenError: $message")
            showToast(message)
        }
    }

    private val zaloProfileCallback: ZaloOpenAPICallback =
        ZaloOpenAPICallback { obj -> handleZaloProfile(obj) }

    fun triggerFacebookLogin() {
        // Logging out first makes each Facebook attempt start a new login instead of reusing the
        // current session.
        LoginManager.getInstance().logOut()
        facebookLoginButton?.performClick()
    }

    fun startGoogleSignIn() {
        // Before onCreate the client is null, so this does nothing.
        googleSignInClient?.let {
            val signInIntent = it.signInIntent
            startActivityForResult(signInIntent, requestCodeGoogle)
        }
    }

    fun onZaloLoginClick() {
        startZaloAuth()
    }

    private fun loginWithServer(email: String, id: String, name: String, network: String, image: String) {
        // The loading dialog is shown before the request, and both callbacks dismiss it.
        showLoadingDialog()
        apiService.signInSocial(
            email,
            name,
            id,
            network,
            image,
            object : ResultCallback<LoginResponse> {
                override fun onError(message: String) {
                    dismissLoadingDialog()
                    // Clearing the Zalo flag here allows another Zalo attempt after a server
                    // error.
                    zaloLoginInProgress = false
                    showToast(message)
                }

                override fun onSuccess(response: LoginResponse) {
                    dismissLoadingDialog()
                    // The token and user are stored and the home screen opened only when the
                    // response has isStatus set to true.
                    if (response.isStatus) {
                        Log.d("Token Login : ", "token received")
                        preferences.saveToken(response.token)
                        preferences.saveUser(response.user)
                        onLoginSuccess()
                    }
                }
            })
    }
}
