/*
 * Robolectric tests of the sign-in, sign-up, password-reset and terms screens against a local
 * server. Each test opens a screen, fills its EditTexts by view id and clicks buttons. It then
 * checks the latest toast, the token and user saved in AppPreferences, and the next activity
 * started. Input checks are read at once, but server replies arrive later, so checks on them go
 * through waitUntil. Facebook's Graph request is replaced by the GraphMe shadow, Google sign-in is
 * fed a result intent by hand, and Zalo uses a test account that is cleared after each test.
 */
package com.allatix.rentforroms

import android.app.Activity
import android.content.Intent
import android.content.pm.Signature
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.ViewIds
import com.allatix.rentforroms.activitis.ForgotPasswordActivity
import com.allatix.rentforroms.activitis.SignInActivity
import com.allatix.rentforroms.activitis.SignUpActivity
import com.allatix.rentforroms.activitis.TerconditionActivity
import com.allatix.rentforroms.features.HomeActivity
import com.allatix.rentforroms.utils.AppPreferences
import com.facebook.AccessToken
import com.facebook.FacebookActivity
import com.facebook.GraphRequest
import com.facebook.GraphRequestAsyncTask
import com.facebook.GraphResponse
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.Status
import com.ralravel.zalo.zalosdk.oauth.ZaloSDK
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.server.RentalStandInServer

/**
 * GraphMe shadows GraphRequest. Robolectric applies shadows only to instrumented classes, so the
 * com.facebook package must be listed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AuthTest.GraphMe::class], instrumentedPackages = ["com.facebook"])
class AuthTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built on the same application context the screens run in, so the tests read what the screens
     * saved.
     */
    private val preferences = AppPreferences().init(app)
    /**
     * A new server is started for each test in setUp. passwordResetRequests records the emails
     * sent to the reset endpoint.
     */
    private lateinit var server: RentalStandInServer

    /** Facebook's Graph server is absent: its "me" request answers with [profile]. */
    @Implements(GraphRequest::class)
    class GraphMe {
        /**
         * The GraphRequest being shadowed, which Robolectric injects.
         */
        @RealObject lateinit var request: GraphRequest

        /**
         * Calls the request's callback at once, on the calling thread, with profile as the
         * response object, so no network is used. The null return means there is no task to wait
         * on.
         */
        @Implementation
        fun executeAsync(): GraphRequestAsyncTask? {
            request.callback.onCompleted(GraphResponse(request, null, "", profile))
            return null
        }

        /**
         * Each Facebook test sets this before logging in. Null gives the callback no user object,
         * which is the failure case.
         */
        companion object { var profile: JSONObject? = null }
    }

    @Before
    fun setUp() {
        server = startServer()
        // A device's package has a signature; the sign-in screen logs its hash.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0102"))
    }

    /**
     * ZaloSDK.Instance is one shared object for the whole run, so without this reset one test's
     * account would still be set in the next.
     */
    @After
    fun noZaloAccount() = ZaloSDK.Instance.setTestAccount(null)

    /**
     * setup() drives the activity through create, start and resume. The default intent carries no
     * extras.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /**
     * Sets the text of each listed field by view id. A later fill replaces only the fields it
     * lists and leaves the others as typed.
     */
    private fun Activity.fill(vararg fields: Pair<Int, String>) = fields.forEach { (id, text) -> findViewById<EditText>(id).setText(text) }
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Only the newest toast is read, so a check after a second click sees the second message.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Takes the next started-activity intent off the application's queue, so each call returns a
     * later one. It returns null when none is left.
     */
    private fun nextScreen() = shadowOf(app).nextStartedActivity
    /**
     * Unique per call from the nanosecond clock, so repeated sign-ups use a fresh address the
     * server has not seen.
     */
    private fun newEmail() = "u${System.nanoTime()}@x.vn"

    /**
     * Waits for the token to be saved, then checks the stored user and that the next screen
     * started is HomeActivity.
     */
    private fun assertSignedInAndHome(email: String) {
        waitUntil { preferences.getToken().isNotEmpty() }
        assertEquals(email, preferences.getUser().email)
        assertEquals(HomeActivity::class.java.name, nextScreen().component!!.className)
    }

    /**
     * Walks the sign-in path in order. Empty fields come first, then a malformed email rejected
     * without any request, then a wrong password refused by the server with nothing saved, and
     * finally success.
     */
    @Test
    fun signInChecksInputThenSavesTokenAndUserAndOpensHome() {
        val screen = open(SignInActivity::class.java)
        screen.click(ViewIds.btnLogin)
        assertEquals(app.getString(R.string.dulieukhongdaydu), toast())
        screen.fill(ViewIds.edtEmail to "chunha@rentals", ViewIds.edtPassword to "chunha123")
        screen.click(ViewIds.btnLogin)
        assertEquals(app.getString(R.string.emailkhonghople), toast())
        assertNull(ShadowDialog.getLatestDialog()) // every request opens the loading dialog first
        screen.fill(ViewIds.edtEmail to "chunha@rentals.example", ViewIds.edtPassword to "wrong")
        screen.click(ViewIds.btnLogin)
        // The toast shows the server's own message from the reply.
        waitUntil { toast() == "Mật khẩu không đúng." }
        assertEquals("", preferences.getToken())
        screen.fill(ViewIds.edtPassword to "chunha123")
        screen.click(ViewIds.btnLogin)
        assertSignedInAndHome("chunha@rentals.example")
    }

    /**
     * The IS_START extra decides what closing does. With it, close opens HomeActivity; without it,
     * the screen only finishes and starts nothing.
     */
    @Test
    fun closingOpensHomeOnlyWhenSignInIsTheStartScreen() {
        open(SignInActivity::class.java, Intent(app, SignInActivity::class.java).putExtra("IS_START", true)).click(ViewIds.imgClose)
        assertEquals(HomeActivity::class.java.name, nextScreen().component!!.className)
        val screen = open(SignInActivity::class.java)
        screen.click(ViewIds.imgClose)
        assertTrue(screen.isFinishing)
        assertNull(nextScreen())
    }

    @Test
    fun signUpFromTheTermsRegisterRow() {
        // The register row on the terms screen starts sign-up, and that started intent is then
        // used to open the sign-up screen.
        open(TerconditionActivity::class.java).click(R.id.btnDangKy)
        val screen = open(SignUpActivity::class.java, nextScreen())
        val email = newEmail()
        screen.fill(ViewIds.edtName to "Lan Nguyen", ViewIds.edtEmail to email, ViewIds.edtPhone to "0901234567")
        screen.click(ViewIds.btnSignUp)
        assertEquals(app.getString(R.string.dulieukhongdaydu), toast())
        screen.fill(ViewIds.edtPassword to "secret1", ViewIds.edtConfirmPassword to "secret2")
        screen.click(ViewIds.btnSignUp)
        assertEquals(app.getString(R.string.passwordkhongkhop), toast())
        screen.fill(ViewIds.edtConfirmPassword to "secret1", ViewIds.edtEmail to "lan@x")
        screen.click(ViewIds.btnSignUp)
        assertEquals(app.getString(R.string.emailkhonghople), toast())
        // This address is already held by the server, so the refusal comes from the server only
        // after every local check passes.
        screen.fill(ViewIds.edtEmail to "chunha@rentals.example")
        screen.click(ViewIds.btnSignUp)
        waitUntil { toast() == "Email này đã được sử dụng." }
        screen.fill(ViewIds.edtEmail to email)
        screen.click(ViewIds.btnSignUp)
        assertSignedInAndHome(email)
        // User.name joins the first and last names, so the typed full name must survive the round
        // trip through register's two name fields.
        assertEquals("Lan Nguyen", preferences.getUser().name)
        assertEquals("0901234567", preferences.getUser().phone)
        // Opening home also finishes the sign-up screen.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun forgotPasswordFromSignInSendsTheRequestAndCloses() {
        open(SignInActivity::class.java).click(ViewIds.tvForgotPassword)
        val screen = open(ForgotPasswordActivity::class.java, nextScreen())
        screen.fill(ViewIds.edtEmail to "chunha@")
        screen.click(ViewIds.btnSend)
        assertEquals(app.getString(R.string.emailkhonghople), toast())
        screen.fill(ViewIds.edtEmail to "nobody@x.vn")
        screen.click(ViewIds.btnSend)
        waitUntil { toast() == "Email chưa được đăng ký." }
        // A refused email keeps the screen open for another try; only success finishes it.
        assertFalse(screen.isFinishing)
        screen.fill(ViewIds.edtEmail to "chunha@rentals.example")
        screen.click(ViewIds.btnSend)
        waitUntil { screen.isFinishing }
        assertEquals("Đã gửi hướng dẫn đặt lại mật khẩu tới chunha@rentals.example.", toast())
        // The server recorded the email, which shows that the request reached it.
        assertEquals("chunha@rentals.example", server.passwordResetRequests.last())
    }

    @Test
    fun termsComeFromTheServerAndRegisterRowFollowsTheSetting() {
        val screen = open(TerconditionActivity::class.java)
        // The terms text arrives from the server later, hence the wait. The register row shows by
        // default because Setting.isRegister defaults to true.
        waitUntil { screen.findViewById<TextView>(R.id.txtNoiDungChinhSach).text.startsWith("Điều khoản sử dụng") }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.btnDangKy).visibility)
        // Writes the cached Setting JSON directly. Gson leaves the unlisted fields at their Kotlin
        // defaults, so only is_register changes. commit writes the change before the next screen
        // is built and reads it.
        preferences.prefs!!.edit().putString("SETTING", """{"is_register":false}""").commit()
        assertEquals(View.GONE, open(TerconditionActivity::class.java).findViewById<View>(R.id.btnDangKy).visibility)
    }

    @Test
    fun googleSignInFromSignInScreen() {
        val screen = open(SignInActivity::class.java)
        screen.click(ViewIds.btnGoogle)
        // The Google button starts the sign-in activity for a result, and that result is then
        // delivered by hand.
        val signIn = shadowOf(screen).nextStartedActivityForResult
        assertEquals(999, signIn.requestCode)
        val email = newEmail()
        // The account's id and email are new on each run, so the server creates a fresh user
        // rather than finding an old one.
        val account = GoogleSignInAccount.zaa(JSONObject().put("id", "g$email").put("email", email)
            .put("displayName", "Minh Tran").put("expirationTime", "0").put("obfuscatedIdentifier", "g")
            .put("grantedScopes", JSONArray()).toString())
        // The account goes in the result intent under googleSignInAccount, the extra the Google
        // sign-in library reads.
        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        assertSignedInAndHome(email)
        assertEquals("Minh Tran", preferences.getUser().name)
    }

    @Test
    fun facebookSignInFromSignUpScreen() {
        val screen = open(SignUpActivity::class.java)
        screen.click(ViewIds.btnFacebook)
        // Facebook login starts FacebookActivity. The test skips that activity and calls the
        // screen's onSuccess directly.
        assertEquals(FacebookActivity::class.java.name, shadowOf(screen).nextStartedActivityForResult.intent.component!!.className)
        val email = newEmail()
        GraphMe.profile = JSONObject().put("id", "fb1$email").put("name", "Hoa Le").put("email", email)
        // The token's user id matches the Graph profile id, and the app id is read from resources.
        val token = AccessToken("token", app.getString(R.string.facebook_app_id), "fb1$email", null, null, null, null, null, null, null)
        screen.onSuccess(LoginResult(token, setOf("email"), emptySet()))
        assertSignedInAndHome(email)
        // The Graph profile holds no picture, so the stored avatar URL is built from the Facebook
        // user id.
        assertEquals("http://graph.facebook.com/fb1$email/picture?type=large", preferences.getUser().avatarUrl)
    }

    @Test
    fun failedGoogleAndFacebookSignInsSaveNothing() {
        val screen = open(SignInActivity::class.java)
        screen.click(ViewIds.btnGoogle)
        val signIn = shadowOf(screen).nextStartedActivityForResult
        // A failed sign-in status in the result, after which the screen must save nothing.
        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_OK,
            Intent().putExtra("googleSignInStatus", Status(GoogleSignInStatusCodes.SIGN_IN_FAILED)))
        // With no Graph user object, the Facebook path fails too and shows the generic error
        // toast.
        GraphMe.profile = null
        screen.onSuccess(LoginResult(AccessToken("token", "app", "fb", null, null, null, null, null, null, null), emptySet(), emptySet()))
        assertEquals(app.getString(R.string.error), toast())
        // Runs the pending main-thread work first, so any late save or navigation would have
        // happened before the checks below.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", preferences.getToken())
        assertFalse(screen.isFinishing) // opening home finishes it
    }

    @Test
    fun zaloSignInNeedsAnAccountThenSignsIn() {
        val screen = open(SignUpActivity::class.java)
        screen.click(ViewIds.btnZalo)
        // With no Zalo test account set, the screen reports that Zalo sign-in is unavailable.
        assertEquals("Zalo sign-in is not available", toast())
        val email = newEmail()
        // An account with an empty id still reaches the server, because the screen does not check
        // the id first.
        ZaloSDK.Instance.setTestAccount("", "Tuan Pham", email)
        screen.click(ViewIds.btnZalo)
        waitUntil { toast() == "Thiếu mã tài khoản mạng xã hội." } // the server refuses; a new tap tries again
        ZaloSDK.Instance.setTestAccount("z$email", "Tuan Pham", email, "https://zalo.example/a.png")
        screen.click(ViewIds.btnZalo)
        assertSignedInAndHome(email)
        // The Zalo avatar URL is stored as the account gives it, unlike Facebook's, which is built
        // from the id.
        assertEquals("https://zalo.example/a.png", preferences.getUser().avatarUrl)
    }
}
