/*
 * Shows one image from a URL and passes taps on it to an AdvertClickListener2. newInstance sets
 * the URL, context, flag and listener as fields and also puts the URL in the arguments.
 * onActivityCreated runs after onCreateView has inflated the layout. It re-reads the URL from the
 * arguments, fills a missing context or listener from the fragment itself, then wires the click
 * and starts the Glide load.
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
import com.allatix.rentforroms.R
import com.allatix.rentforroms.utils.GlideApp

class ImageItemFragment : Fragment() {
    /**
     * An empty URL means no load is started.
     */
    var imageUrl:String=""
    var ctx:Context?=null
    var openOnClick:Boolean=false
    /**
     * Null unless newInstance passed one or the activity implements AdvertClickListener2; when
     * null, taps do nothing because the call goes through ?.
     */
    var listener: AdvertClickListener2?=null

    companion object {
        /**
         * Bundle key that newInstance writes the URL under and onActivityCreated reads it back
         * from.
         */
        private val urlKey = "myFragment_caught"

        /**
         * The URL is also kept in the arguments; a fragment the system recreates takes its
         * context and listener from the activity it is attached to.
         */
        fun newInstance(url: String, context:Context,openOnClick:Boolean
                        ,listener: AdvertClickListener2?): ImageItemFragment {
            val args = Bundle()
            args.putString(urlKey, url)
            val f = ImageItemFragment()
            f.arguments = args
            f.imageUrl= url

            f.ctx=context
            f.openOnClick= openOnClick
            f.listener=listener
            return f
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The arguments win over the field; when they hold no string under urlKey, the field keeps
        // its current value.
        imageUrl = arguments?.getString(urlKey) ?: imageUrl
        if (ctx == null) ctx = context
        if (listener == null) listener = activity as? AdvertClickListener2

        // Every tap reports index 0.
        requireView().findViewById<ImageView>(ViewIds.imageItem).setOnClickListener { v -> listener?.onImageClick(0)}
        if(ctx!=null && imageUrl.length>0) {
            // Skipped without a context or with an empty URL; the full image cross-fades in over a
            // thumbnail requested at half size.
            GlideApp.with(ctx!!).load(imageUrl)
                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).thumbnail(.5f).into(requireView().findViewById<ImageView>(ViewIds.imageItem))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_image_item, container, false)
    }
}
