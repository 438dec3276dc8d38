/*
 * Shows the app's info screen and wires each of its buttons to an outside action: sharing a text
 * with a download link, opening the store, site and developer pages in a viewer app, and composing
 * a feedback email. All wiring happens in onActivityCreated, once the view exists. The back button
 * does not navigate itself but posts an ONBACKINFO navigation event on the default EventBus.
 * Launch failures are caught and shown as toasts.
 */
package com.allatix.rentforroms.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import app.ViewIds
import app.auth.PostEditorFragment
import c.c.a.nav.EventType
import c.c.a.nav.NavigationEvent
import com.allatix.rentforroms.R
import com.allatix.rentforroms.customs.TextViewCustom
import org.greenrobot.eventbus.EventBus

/**
 * Use the [InfoFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class InfoFragment : PostEditorFragment() {

    companion object {
        /**
         * @return A new instance of fragment InfoFragment.
         */
        fun newInstance(): InfoFragment {
            // Returns a fragment with an empty arguments bundle; no argument is read back.
            val fragment = InfoFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_info, container, false)
    }

    /**
     * The message/rfc822 type with one recipient and a fixed subject offers the mail apps; the
     * chooser lets the user pick one. If no app can take it, a short toast is shown instead of a
     * crash.
     */
    private fun sendFeedbackEmail() {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "message/rfc822"
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@developer.example"))
        intent.putExtra(Intent.EXTRA_SUBJECT, "Góp ý cho ứng dụng NhaTro360 trên android")
        try {
            startActivity(Intent.createChooser(intent, "Gửi mail..."))
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(activity, "Không có email nào được cài đặt.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Parses the link and starts an ACTION_VIEW activity in a new task. It does nothing when the
     * fragment has no context, and any exception, such as no app for the link, shows its localized
     * message.
     */
    private fun openUrl(url: String) {
        try {
            val address: Uri = Uri.parse(url)
            val openLinkIntent = Intent(Intent.ACTION_VIEW, address)
            openLinkIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context?.let {
                it.startActivity(openLinkIntent)
            }
        } catch (e: Exception) {
            showToast(e.localizedMessage)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // view!! relies on onCreateView having returned the inflated layout.
        view!!.findViewById<ImageView>(ViewIds.backButton).setOnClickListener {
            EventBus.getDefault().post(NavigationEvent(EventType.ONBACKINFO))
        }

        view!!.findViewById<TextView>(ViewIds.titleText).text = getString(R.string.info_title)

        view!!.findViewById<TextViewCustom>(ViewIds.shareButton).setOnClickListener {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(
                Intent.EXTRA_TEXT,
                "Ứng dụng tìm Nhà Trọ 360 miễn phí. Tìm là có. Tải trực tiếp tại đây :\n" +
                        "https://rentals.example"
            )
            sendIntent.type = "text/plain"
            // The plain-text share is started for a result, with request code 11.
            startActivityForResult(sendIntent, 11)
        }

        // The rate, website, more-apps and developer buttons all go through openUrl, so their
        // failures also end as toasts.
        view!!.findViewById<TextViewCustom>(ViewIds.rateButton).setOnClickListener {
            openUrl("https://play.google.com/store/apps/details?id=com.example.rentals")
        }

        view!!.findViewById<TextViewCustom>(ViewIds.feedbackButton).setOnClickListener {
            sendFeedbackEmail()
        }

        view!!.findViewById<TextViewCustom>(ViewIds.websiteButton).setOnClickListener {
            openUrl("https://rentals.example")
        }

        view!!.findViewById<TextViewCustom>(ViewIds.moreAppsButton).setOnClickListener {
            openUrl("https://developer.example/apps")
        }

        view!!.findViewById<TextViewCustom>(ViewIds.developerButton).setOnClickListener {
            openUrl("https://developer.example")
        }
    }

}
