/*
 * Shows the terms and conditions fetched from the API and offers a route to sign-up. onCreate
 * starts the fetch and wires the back button. It shows the register row only when the stored
 * setting allows registration.
 */
package com.allatix.rentforroms.activitis

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.auth.BaseActivity
import c.c.a.nav.ResultCallback
import com.allatix.rentforroms.R
import com.allatix.rentforroms.utils.Navigator
import app.model.TermsResponse

class TerconditionActivity : BaseActivity() {
    private fun goBack(v: View) {
        onBackPressed()
    }

    fun loadTermsAndConditions() {
        // The dialog opened here is dismissed in both callbacks, so a failed fetch ends with the
        // error toast rather than a screen left blocked by the dialog.
        showLoadingDialog()
        apiService.getTermAndCondition(object : ResultCallback<TermsResponse> {
            override fun onError(message: String) {
                dismissLoadingDialog()
                showToast(message)
            }

            override fun onSuccess(response: TermsResponse) {
                dismissLoadingDialog()
                findViewById<TextView>(R.id.txtNoiDungChinhSach).text =
                    response.content
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tercondition)
        loadTermsAndConditions()
        findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            goBack(it)

        }
        // GONE rather than INVISIBLE means the hidden register row also takes up no space in the
        // layout.
        if (preferences.getSetting().isRegisterEnabled())
            findViewById<LinearLayout>(R.id.btnDangKy).visibility = View.VISIBLE
        else findViewById<LinearLayout>(R.id.btnDangKy).visibility = View.GONE
        findViewById<LinearLayout>(R.id.btnDangKy).setOnClickListener { Navigator.openSignUp(this) }

        findViewById<TextView>(R.id.txtReg).text = this.getString(R.string.dedangkitaikhoanmoi)
    }

}
