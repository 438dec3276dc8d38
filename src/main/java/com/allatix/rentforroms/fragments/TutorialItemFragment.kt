package com.allatix.rentforroms.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.ViewIds
import c.c.a.nav.TutorialListener
import com.allatix.rentforroms.R
import com.allatix.rentforroms.customs.TextViewCustom

class TutorialItemFragment : androidx.fragment.app.Fragment() {

    var title = ""
    var description = ""
    var hostContext: Context? = null
    var helper: TutorialListener? = null
    var res = 0

    companion object Factory {
        val tag : String = "myFragment_caught"

        /**
         * Values live only in fields; the bundle built here is never attached, so a fragment
         * recreated by the system shows empty title, description and image.
         */
        fun newInstance(title: String, description: String, imageRes: Int, context: Context, helper: TutorialListener?): TutorialItemFragment {
            // The bundle is filled but never set as the fragment's arguments
            val args = Bundle()
            args.putString(tag, title)
            val fragment = TutorialItemFragment()
            fragment.title = title
            fragment.description = description
            fragment.hostContext = context
            fragment.helper = helper
            fragment.res = imageRes
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_tutorial_item, container, false)

        val tvTitle = rootView.findViewById<TextView>(ViewIds.tvTutorialTitle)
        tvTitle.text = title

        // The description view is looked up as TextViewCustom, so the layout must declare that
        // type for this id or the cast fails.
        val tvDescription = rootView.findViewById<TextViewCustom>(ViewIds.tvTutorialDescription)
        tvDescription.text = description

        // res defaults to 0 when newInstance was not used, for example after the system recreates
        // the fragment.
        rootView.findViewById<ImageView>(ViewIds.ivTutorialImage).setImageResource(res)

        return rootView
    }
}
