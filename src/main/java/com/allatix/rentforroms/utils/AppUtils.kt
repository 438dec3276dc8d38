/*
 * Extension helpers for text and links. They shorten Vietnamese place names, make chosen
 * substrings of a TextView clickable, and open a URL in a Custom Tab. When Custom Tabs are not
 * found, openCustomTab falls back to any ACTION_VIEW activity, and to a toast when none exists.
 */
package com.allatix.rentforroms.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Selection
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat

import com.allatix.rentforroms.R

/**
 * Removes each listed fragment wherever it occurs, ignoring case, in array order, then trims. For
 * example, "Tỉnh Bình Dương, Việt Nam" loses ", Việt Nam" and then "Tỉnh ", leaving "Bình Dương".
 */
fun String.normalizeAddress(): String {
    var str = this
    (arrayOf(", Việt Nam"," Thành Phố","Thành Phố "," Tỉnh","Tỉnh ","H. ","P. ","Q. ") + arrayOf(", Vietnam", " City")).forEach {
        str = str.replace(it,"", true)
    }
    return str.trim()
}

/**
 * Queries the package manager for a Custom Tabs service in the single browser package named here,
 * and returns true only if it exposes one.
 */
fun Context.isChromeCustomTabsAvailable(): Boolean {
    val serviceIntent = Intent("android.support.customtabs.action.CustomTabsService")
    serviceIntent.setPackage("com.android.chrome")
    val resolveInfos = packageManager.queryIntentServices(serviceIntent, 0)
    return resolveInfos.isNotEmpty()
}

/**
 * Each pair maps a substring of the current text to its listener. Spans are set on a copy of the
 * text, which then replaces it. Matches are searched in argument order, so links should be passed
 * in the order they appear.
 */
fun TextView.setClickableLinks( vararg links : Pair<String,View.OnClickListener>){

    val spannableString = SpannableString(this.text)
    var lastIndexOf = -1
    links.forEach {
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(view : View) {
                // Collapses the selection the tap left behind before handing the click to the
                // listener.
                Selection.setSelection((view as TextView).text as Spannable, 0)
                view.invalidate()
                it.second.onClick(view)
            }
            override fun updateDrawState(textPaint : TextPaint) {
                // Link colour and underline come from the paint's link settings, not from the
                // TextView's text colour.
                textPaint.color = textPaint.linkColor
                textPaint.isUnderlineText = true
            }
        }
        val displayedText = this.text.toString()
        // A link text not found after the previous one gets no span, and the next search goes on
        // from the previous match.
        val index = displayedText.indexOf(it.first, lastIndexOf + 1)
        if (index == -1) return@forEach
        lastIndexOf = index
        spannableString.setSpan(clickableSpan, lastIndexOf, lastIndexOf + it.first.length,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    // Without this movement method the spans never receive taps.
    this.movementMethod = LinkMovementMethod.getInstance()
    this.setText(spannableString, TextView.BufferType.SPANNABLE)
}

fun Context.openCustomTab(url : String) {
    if (this.isChromeCustomTabsAvailable()) {
        val toolbarColor = ContextCompat.getColor(this, R.color.main)
        val defaultColors = CustomTabColorSchemeParams.Builder().setToolbarColor(toolbarColor).setSecondaryToolbarColor(toolbarColor).build()
        // Both toolbar colours use R.color.main. The share button and page title are shown, and
        // the URL bar hides on scroll.
        val customTabsIntent = CustomTabsIntent.Builder().setDefaultColorSchemeParams(defaultColors).setShareState(CustomTabsIntent.SHARE_STATE_ON).setShowTitle(true).setUrlBarHidingEnabled(true).build()
        customTabsIntent.launchUrl(this, Uri.parse(url))
    } else {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        // Resolving first avoids startActivity failing when no app handles the URL.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        } else {
            val warning = getString(R.string.action_not_available)
            Toast.makeText(this, warning, Toast.LENGTH_LONG).show()
        }
    }
}
