/*
 * Presents the email sign-in screen and wires its buttons to social logins from the base activity
 * and to external links through Navigator. Email login trims both fields, requires both to be
 * non-empty and the email to be valid, then calls signIn behind a loading dialog. A response with
 * a true status stores the token and user in preferences before opening home. The IS_START extra
 * decides whether closing finishes the screen or opens home. At creation the screen also logs a
 * hash of each app signing certificate.
 */
package com.allatix.rentforroms.activitis

import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.ViewIds
import app.auth.LoginActivity
import app.model.LoginResponse
import c.c.a.nav.ResultCallback
import com.allatix.rentforroms.R
import com.allatix.rentforroms.customs.ButtonCustom
import com.allatix.rentforroms.customs.EditTextCustom
import com.allatix.rentforroms.customs.TextViewCustom
import com.allatix.rentforroms.utils.Navigator
import com.allatix.rentforroms.utils.RentalUtils
import com.google.android.material.button.MaterialButton
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class SignInActivity : LoginActivity() {

    /**
     * Set from the IS_START intent extra; it is false when the extra is absent, in which case
     * close simply finishes.
     */
    private var isStart = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)

        isStart = intent.getBooleanExtra("IS_START", false)

        // Setup buttons
        findViewById<TextViewCustom>(ViewIds.tvFacebook).setOnClickListener { v -> onFacebookClick(v) }
        findViewById<TextViewCustom>(ViewIds.tvTwitter).setOnClickListener { v -> onTwitterClick(v) }
        findViewById<ButtonCustom>(ViewIds.btnLogin).setOnClickListener { v -> onLoginClick(v) }
        findViewById<TextView>(ViewIds.tvForgotPassword).setOnClickListener { Navigator.openForgotPassword(this) }
        findViewById<ButtonCustom>(ViewIds.btnRegister).setOnClickListener { v -> onFacebookLoginClick(v) }
        // btnRegister starts Facebook login and btnZalo starts the Zalo login.
        findViewById<ButtonCustom>(ViewIds.btnZalo).setOnClickListener { v -> onZaloClick(v) }
        findViewById<ImageView>(ViewIds.imgClose).setOnClickListener { v -> onCloseClick(v) }
        findViewById<MaterialButton>(ViewIds.btnGoogle).setOnClickListener { v -> onGoogleSignInClick(v) }

        // The extra layout is shown only when registration is enabled in the stored settings.
        if (preferences.getSetting().isRegisterEnabled()) {
            findViewById<LinearLayout>(ViewIds.layoutExtra).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(ViewIds.layoutExtra).visibility = View.GONE
        }
        findViewById<TextView>(ViewIds.tvTitle).text = getString(R.string.dangnhap)
        // Back is made invisible but keeps its layout space, while close is shown as this screen's
        // exit.
        findViewById<ImageView>(ViewIds.imgBack).visibility = View.INVISIBLE
        findViewById<ImageView>(ViewIds.imgClose).visibility = View.VISIBLE

        printKeyHash()

        findViewById<TextView>(ViewIds.tvGoogle).setOnClickListener { v ->
            onGoogleClick(v)
        }
    }

    private fun submitLogin() {
        val username = findViewById<EditTextCustom>(ViewIds.edtEmail).text.toString().trim()
        val password = findViewById<EditTextCustom>(ViewIds.edtPassword).text.toString().trim()

        // Empty fields are checked before the email format, so each case gets its own toast and no
        // request is sent.
        if (username.isEmpty() || password.isEmpty()) {
            showToast(getString(R.string.dulieukhongdaydu))
            return
        }

        if (!RentalUtils.isValidEmail(username)) {
            showToast(getString(R.string.emailkhonghople))
            return
        }

        // The loading dialog is shown only after local checks pass and is dismissed in both
        // callbacks.
        showLoadingDialog()

        apiService.signIn(username, password, object : ResultCallback<LoginResponse> {
            override fun onError(message: String) {
                dismissLoadingDialog()
                showToast(message)
            }

            override fun onSuccess(result: LoginResponse) {
                dismissLoadingDialog()
                // A false status closes the dialog with no message or navigation, so the user
                // stays on this screen.
                if (result.isStatus) {
                    // The token and user are stored before home is opened.
                    preferences.saveToken(result.token)
                    preferences.saveUser(result.user)
                    navigateToMain()
                }
            }
        })
    }

    private fun onLoginClick(view: View?) {
        submitLogin()
    }

    private fun onFacebookLoginClick(view: View?) {
        triggerFacebookLogin()
    }

    private fun onZaloClick(view: View?) {
        onZaloLoginClick()
    }

    private fun onCloseClick(view: View?) {
        // When isStart is false the activity finishes back to its caller; when it is true, home is
        // opened and finish is not called here.
        if (!isStart) {
            finish()
        } else {
            Navigator.openHome(this)
        }
    }

    private fun onGoogleSignInClick(view: View?) {
        startGoogleSignIn()
    }

    /**
     * Computes a SHA-1 digest of each signing certificate and logs it Base64-encoded under the
     * KeyHash tag. A missing package or a missing digest algorithm is ignored without any message.
     */
    private fun printKeyHash() {
        try {
            val info = packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_SIGNATURES
            )
            for (signature in info.signatures!!) {
                val md = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT))
            }
        } catch (ignored: PackageManager.NameNotFoundException) {
        } catch (ignored: NoSuchAlgorithmException) {
        }
    }

    private fun onGoogleClick(view: View?) {
        Navigator.openGoogle(this)
    }

    private fun navigateToMain() {
        Navigator.openHome(this)
    }

    private fun onFacebookClick(view: View?) {
        Navigator.openFacebook(this)
    }

    private fun onTwitterClick(view: View?) {
        Navigator.openTwitter(this)
    }
}
