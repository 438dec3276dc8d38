/*
 * Shows a title-less, full-width dialog with a message and two buttons: one closes it, the other
 * opens a system settings screen. Depending on locationMode, the settings button opens either the
 * device location-source page or this app's details page, addressed by a package: URI. The dialog
 * dismisses itself afterwards.
 */
package com.allatix.rentforroms.ui

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.Window
import android.view.WindowManager

import app.ViewIds

import com.allatix.rentforroms.R
import com.allatix.rentforroms.customs.ButtonCustom
import com.allatix.rentforroms.customs.TextViewCustom
import com.ralravel.zalo.zalosdk.core.helper.AppInfo

/**
 * locationMode defaults to false, so callers that omit it get the app details page.
 */
class LocationPermissionDialog(context: Context, private val message: String, private val locationMode: Boolean = false): Dialog(context) {

    private fun openSettings(view: View) {
        val intent = Intent()
        if (locationMode) intent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
        else {
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            val uri = Uri.fromParts("package", AppInfo.getPackageName(context), null)
            intent.data = uri
        }
        // The settings screen is started from the dialog's context with no result awaited, then
        // the dialog closes.
        context.startActivity(intent)
        dismiss()
    }

    private fun onCloseClicked(view: View) = dismiss()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature has to precede setContentView, and the findViewById calls below
        // need the layout already set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.location_view)
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        // The transparent window background leaves only what the layout draws visible.
        window?.setBackgroundDrawableResource(R.color.transparent)
        findViewById<ButtonCustom>(ViewIds.buttonSettings)
            .setOnClickListener { view: View -> openSettings(view) }

        findViewById<ButtonCustom>(ViewIds.buttonClose)
            .setOnClickListener { view: View -> onCloseClicked(view) }

        findViewById<TextViewCustom>(ViewIds.textMessage).text = message
    }

}
