/*
 * Shows one image full-screen, loading it from a URL with Glide and a cross-fade into the layout's
 * image view. The factory sets the values straight on fields rather than in the arguments bundle.
 * A fragment the system recreates with its no-argument constructor therefore starts with a null
 * context and an empty URL, so nothing loads. The load is started from onActivityCreated, after
 * the view has been inflated.
 */
package com.allatix.rentforroms.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import app.ViewIds
import c.c.a.nav.AdvertClickListener2
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.allatix.rentforroms.R
import com.allatix.rentforroms.utils.GlideApp

class FullImageViewFragment : Fragment() {

    var hostContext: Context? = null
    var imageUrl: String = ""
    var enabled = false
    var callback: AdvertClickListener2? = null

    companion object Factory {
        /**
         * The context passed here is kept and later given to GlideApp.with, so the image request
         * uses the host's context, not the fragment's.
         */
        fun newInstance(url: String, context: Context, enabled: Boolean, callback: AdvertClickListener2?):  FullImageViewFragment {
            val fragment = FullImageViewFragment()

            fragment.imageUrl = url
            fragment.hostContext = context
            fragment.enabled = enabled
            fragment.callback = callback

            return fragment
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_image_full_view, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The load runs only when both a host context and a non-empty URL are present; otherwise
        // the image view keeps whatever the layout gives it.
        hostContext?.let {
            if (imageUrl.isNotEmpty()) {
                GlideApp.with(
                    it
                ).load(imageUrl)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(requireView().findViewById<ImageView>(ViewIds.ivImageFullView))
            }
        }
    }
}
