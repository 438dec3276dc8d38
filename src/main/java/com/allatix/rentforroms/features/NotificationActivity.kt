/*
 * Shows one promotional notification passed as the serializable "NOTIFY" extra: its body text, its
 * image loaded by Glide with a placeholder and cross-fade, and a button that opens its link in
 * another app. It also loads a banner ad, and its back button opens the home screen before
 * finishing.
 */
package com.allatix.rentforroms.features

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import app.ViewIds
import app.auth.BaseActivity
import app.model.PromoItem
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.allatix.rentforroms.R
import com.allatix.rentforroms.customs.TextViewCustom
import com.allatix.rentforroms.utils.Navigator
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.material.floatingactionbutton.FloatingActionButton

class NotificationActivity : BaseActivity() {
    /**
     * Any exception from parsing the link or starting the viewer, such as no app able to open it,
     * is reported as a toast rather than thrown.
     */
    private fun openUrl(url: String) {
        try {
            val uri = Uri.parse(url)
            val viewIntent = Intent(Intent.ACTION_VIEW, uri)
            viewIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(viewIntent)
        } catch (e: Exception) {
            showToast(e.localizedMessage)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifition)

        // Opens home and finishes, so this screen does not stay in the back stack.
        findViewById<FloatingActionButton>(ViewIds.fabBack).setOnClickListener { Navigator.openHome(this); finish() }
        intent?.let {
            // Without a PromoItem under "NOTIFY", the body, image and link button stay unset.
            val notify = it.getSerializableExtra("NOTIFY") as PromoItem?
            if (notify != null) {
                findViewById<TextViewCustom>(ViewIds.bodyText).setText(notify.body)
                Glide.with(this)
                    .load(notify.image)
                    .placeholder(R.drawable.img_placeholder)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(findViewById<ImageView>(ViewIds.notifyImage))
                findViewById<Button>(ViewIds.openLinkButton).setOnClickListener { openUrl(notify.href) }
            }
        }
        findViewById<AdView>(ViewIds.adView).loadAd(AdRequest.Builder().build())
    }
}
