/*
 * Shows one tutorial page with a title, a description and an image resource. newInstance writes
 * the values into both the fields and the arguments bundle. onCreate then copies the arguments
 * back over the fields, and onCreateView fills the inflated layout from those fields. This order
 * lets a page the system rebuilt from its arguments show the same content.
 */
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
        /**
         * Only the title key is a named constant; "description" and "res" are literal keys that
         * must be spelled the same in newInstance and onCreate.
         */
        val titleKey : String = "myFragment_caught"

        /**
         * Title, description and image also go into the arguments, so a fragment recreated by the
         * system shows them again.
         */
        fun newInstance(title: String, description: String, imageRes: Int, context: Context, helper: TutorialListener?): TutorialItemFragment {
            val args = Bundle()
            args.putString(titleKey, title)
            args.putString("description", description)
            args.putInt("res", imageRes)
            val fragment = TutorialItemFragment()
            fragment.arguments = args
            fragment.title = title
            fragment.description = description
            fragment.hostContext = context
            fragment.helper = helper
            fragment.res = imageRes
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each getter falls back to the field's current value when its key is missing, so a
        // missing key leaves that field unchanged.
        arguments?.let {
            title = it.getString(Factory.titleKey, title)
            description = it.getString("description", description)
            res = it.getInt("res", res)
        }
    }

    /**
     * This reads the fields that onCreate has just restored, so it shows the argument values
     * whenever arguments exist.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_tutorial_item, container, false)

        val tvTitle = rootView.findViewById<TextView>(ViewIds.tvTutorialTitle)
        tvTitle.text = title

        val tvDescription = rootView.findViewById<TextViewCustom>(ViewIds.tvTutorialDescription)
        tvDescription.text = description

        // res defaults to 0 when newInstance was not used.
        rootView.findViewById<ImageView>(ViewIds.ivTutorialImage).setImageResource(res)

        return rootView
    }
}
