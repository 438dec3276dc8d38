/*
 * Shows a password-reset screen where the entered email is trimmed and checked before
 * requestPasswordReset is sent behind a loading dialog. Errors are shown as toasts. A response
 * with a true status toasts the server's message and then leaves the screen through back
 * navigation.
 */
package com.allatix.rentforroms.activitis

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.ViewIds
import app.auth.BaseActivity
import app.model.ApiResponse
import c.c.a.nav.ResultCallback
import com.allatix.rentforroms.R
import com.allatix.rentforroms.customs.ButtonCustom
import com.allatix.rentforroms.customs.EditTextCustom
import com.allatix.rentforroms.utils.RentalUtils

class ForgotPasswordActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgotpassword)

        findViewById<ButtonCustom>(ViewIds.btnSend).setOnClickListener { v -> onSubmitClick(v) }
        findViewById<ImageView>(ViewIds.imgBack).setOnClickListener { v -> onBackClick(v) }

        // The extra layout appears only when the stored setting enables registration.
        if (preferences.getSetting().isRegisterEnabled()) {
            findViewById<LinearLayout>(ViewIds.layoutExtra).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(ViewIds.layoutExtra).visibility = View.GONE
        }
        findViewById<TextView>(ViewIds.tvTitle).text = getString(R.string.forgot_passwor_title)
    }

    private fun onSubmitClick(view: View?) {
        sendResetEmail()
    }

    private fun onBackClick(view: View?) {
        onBackPressed()
    }

    private fun sendResetEmail() {
        val email = findViewById<EditTextCustom>(ViewIds.edtEmail).text.toString().trim()
        // An empty or malformed email stops here with a toast, so no request is sent and no
        // loading dialog is shown.
        if (email.isEmpty() || !RentalUtils.isValidEmail(email)) {
            showToast(getString(R.string.emailkhonghople))
            return
        }

        showLoadingDialog()
        this.apiService.requestPasswordReset(email, object : ResultCallback<ApiResponse> {
            override fun onError(message: String) {
                dismissLoadingDialog()
                showToast(message)
            }

            override fun onSuccess(result: ApiResponse) {
                dismissLoadingDialog()
                // When the status is false, the dialog closes with no message and the screen stays
                // open.
                if (result.isStatus) {
                    showToast(result.message)
                    onBackPressed()
                }
            }
        })
    }
}
