/*
 * Shows a prompt screen with a login button that opens sign-in through Navigator, and loads a
 * banner ad. The toolbar title comes from the "advert" argument. onCreate reads that argument into
 * message, and onActivityCreated then puts it in the toolbar, so onCreate must run first.
 */
package com.allatix.rentforroms.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.allatix.rentforroms.R
import com.allatix.rentforroms.customs.ButtonCustom
import com.allatix.rentforroms.utils.Navigator
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import app.ViewIds
import app.auth.PostEditorFragment

class RequestLoginFragment : PostEditorFragment() {

    /**
     * Defaults to the empty string and keeps that value unless the arguments hold an "advert"
     * string.
     */
    var message = ""

    private fun onLoginClick(view: View) {
        Navigator.openSignIn(activity)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<ImageView>(ViewIds.toolbarStartIcon).visibility = View.INVISIBLE

        requireView().findViewById<TextView>(ViewIds.toolbarTitle).text = message

        requireView().findViewById<ButtonCustom>(ViewIds.loginButton).setOnClickListener { v -> onLoginClick(v) }

        // Requests a new ad with default settings each time the activity is created.
        requireView().findViewById<AdView>(ViewIds.adView).loadAd(AdRequest.Builder().build())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // A missing key or a null value leaves message as "".
            message = it.getString("advert")?:""
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_request_login, container, false)
    }

    companion object {

        /**
         * The bundle is empty, so the title stays "" unless the caller adds an "advert" string
         * before onCreate runs.
         */
        fun newInstance(): RequestLoginFragment {
            val fragment = RequestLoginFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
