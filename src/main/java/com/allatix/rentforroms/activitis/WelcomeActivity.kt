/*
 * Splash screen that refreshes stored province data while a two-second delay runs, then opens the
 * tutorial or the home screen. When a token is stored, it also refreshes the user profile.
 * onCreate has to initialise repository and session with this context before the loads, because
 * the requests and the final choice both use them. Results are written to preferences for later
 * screens, and neither load holds up the navigation.
 */
package com.allatix.rentforroms.activitis

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import c.c.a.nav.ResultCallback
import app.network.RentalApi
import com.allatix.rentforroms.R
import com.allatix.rentforroms.customs.TextViewCustom
import app.model.LocationResponse
import app.model.LoginResponse
import com.allatix.rentforroms.utils.AppPreferences
import com.allatix.rentforroms.utils.Navigator

class WelcomeActivity : FragmentActivity() {
    companion object {
    }

    private var repository = RentalApi()

    var session = AppPreferences()
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        repository = RentalApi().init(this)
        session = AppPreferences().init(this)
        /**
         * Load provinces first
         */
        loadProvinces()
        // 2000 is in milliseconds; the Handler is created on the main thread, so onDelayFinished
        // runs there too.
        Handler().postDelayed({
            onDelayFinished(this)
        }, 2000)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            window.navigationBarColor = ContextCompat.getColor(this, R.color.main)
        }
        findViewById<TextViewCustom>(R.id.txtCopy).text = "© 2019 Sample Studio"
        if (session.getToken().length > 0) {
            loadUserProfile()
        }

    }

    private fun onDelayFinished(activity: WelcomeActivity) {
        // A splash left with back before the delay opens nothing.
        if (!activity.isFinishing) activity.openNextScreen()
    }

    private fun openNextScreen() {
        // The tutorial keeps showing until TutorialActivity marks it as shown; after that, the app
        // opens home directly.
        if (!session.isTutorialShown()) Navigator.openTutorial(this) else Navigator.openHome(
            this
        )
        // Finishing removes the splash from the back stack, so pressing back on the next screen
        // does not return here.
        this@WelcomeActivity.finish()
    }

    private fun loadUserProfile() {
        repository.getProfile(object : ResultCallback<LoginResponse> {
            override fun onSuccess(response: LoginResponse) {

                val user = response.user
                session.saveUser(user)

            }

            override fun onError(message: String) {
                showMessage(message)
            }

        })
    }

    private fun loadProvinces() {

        repository.getProvinces(object : ResultCallback<LocationResponse> {
            override fun onSuccess(response: LocationResponse) {

                // Only a successful response replaces the saved provinces; failures are only
                // logged, and the stored data stays as it was.
                if (response.isSuccess()) {
                    session.saveAddress(response)
                }

            }

            override fun onError(message: String) {
                Log.d("onFail province", message)
            }

        })


    }

    fun showMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }
}
