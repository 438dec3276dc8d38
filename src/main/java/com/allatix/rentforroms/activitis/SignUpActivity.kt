/*
 * Collects an email, a name, a phone number and the password twice, checks them locally, then
 * calls register behind a loading dialog. A response with a true status stores the returned token
 * and user, opens home and finishes this screen. Errors are shown as toasts. The other buttons
 * hand off to the Facebook, Zalo and Google flows from the base class or to Navigator.
 */
package com.allatix.rentforroms.activitis

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.ViewIds
import app.auth.LoginActivity
import app.model.LoginResponse
import c.c.a.nav.ResultCallback
import com.allatix.rentforroms.R
import com.allatix.rentforroms.customs.ButtonCustom
import com.allatix.rentforroms.customs.EditTextCustom
import com.allatix.rentforroms.utils.Navigator
import com.allatix.rentforroms.utils.RentalUtils
import com.google.android.material.button.MaterialButton

class SignUpActivity : LoginActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)

        // tvGoogle opens an external Google link through Navigator, while btnGoogle below starts
        // Google sign-in.
        findViewById<TextView>(ViewIds.tvGoogle).setOnClickListener { v -> onGoogleClick(v) }
        findViewById<TextView>(ViewIds.tvBack).setOnClickListener { v -> onBackClick(v) }
        findViewById<ButtonCustom>(ViewIds.btnSignUp).setOnClickListener { v -> onSignUpClick(v) }
        findViewById<ButtonCustom>(ViewIds.btnZalo).setOnClickListener { v -> onZaloClick(v) }
        // btnFacebook starts Facebook login, btnZalo the Zalo login and btnGoogle Google sign-in.
        findViewById<ButtonCustom>(ViewIds.btnFacebook).setOnClickListener { v -> onFacebookLoginClick(v) }
        // The back icon closes the screen with finish, while tvBack goes through onBackPressed.
        findViewById<ImageView>(ViewIds.imgBack).setOnClickListener { v -> onCloseClick(v) }
        findViewById<MaterialButton>(ViewIds.btnGoogle).setOnClickListener { v -> onGoogleSignInClick(v) }
        findViewById<TextView>(ViewIds.tvTitle).text = getString(R.string.create_account_title)

    }

    private fun onGoogleSignInClick(view: View?) {
        startGoogleSignIn()
    }

    private fun onFacebookLoginClick(view: View?) {
        triggerFacebookLogin()
    }

    private fun onBackClick(view: View?) {
        onBackPressed()
    }

    /**
     * Unlike the sign-in screen, this one finishes itself after opening home.
     */
    private fun navigateToMain() {
        Navigator.openHome(this)
        finish()
    }

    private fun onZaloClick(view: View?) {
        onZaloLoginClick()
    }

    private fun onSignUpClick(view: View?) {
        submitSignUp()
    }

    private fun submitSignUp() {
        val email = findViewById<EditTextCustom>(ViewIds.edtEmail).text.toString().trim()
        val name = findViewById<EditTextCustom>(ViewIds.edtName).text.toString().trim()
        val phone = findViewById<EditTextCustom>(ViewIds.edtPhone).text.toString().trim()
        val password = findViewById<EditTextCustom>(ViewIds.edtPassword).text.toString().trim()
        val passwordConfirm = findViewById<EditTextCustom>(ViewIds.edtConfirmPassword).text.toString().trim()

        // Fields are trimmed first, so whitespace-only input counts as empty. Checks run in the
        // order empty, mismatch, then email format, and each stops with its own toast.
        if (email.isEmpty() || name.isEmpty() || phone.isEmpty() || password.isEmpty() || passwordConfirm.isEmpty()) {
            showToast(getString(R.string.dulieukhongdaydu))
            return
        }

        // The comparison uses the trimmed values, so passwords that differ only in leading or
        // trailing spaces match.
        if (password != passwordConfirm) {
            showToast(getString(R.string.passwordkhongkhop))
            return
        }

        if (!RentalUtils.isValidEmail(email)) {
            showToast(getString(R.string.emailkhonghople))
            return
        }

        // The dialog is shown only after every local check passes and is dismissed in both
        // callbacks.
        showLoadingDialog()
        apiService.register(email, password, passwordConfirm, name, phone, object : ResultCallback<LoginResponse> {
            override fun onError(message: String) {
                dismissLoadingDialog()
                showToast(message)
            }

            override fun onSuccess(result: LoginResponse) {
                dismissLoadingDialog()
                // A false status leaves the user on this screen with no toast.
                if (result.isStatus) {
                    preferences.saveToken(result.token)
                    preferences.saveUser(result.user)
                    navigateToMain()
                }
            }
        })
    }

    private fun onGoogleClick(view: View?) {
        Navigator.openGoogle(this)
    }

    private fun onCloseClick(view: View?) {
        finish()
    }
}
