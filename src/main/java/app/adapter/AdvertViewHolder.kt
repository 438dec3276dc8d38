/*
 * Caches the views of one advert row so AdvertAdapter can set its title, address, time, area,
 * price, view count, thumbnail and divider without repeated lookups.
 */
package app.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.ViewIds
import com.allatix.rentforroms.customs.TextViewCustom

class AdvertViewHolder(view: View) : BaseViewHolder(view) {
    val titleView: TextView = view.findViewById(ViewIds.lbTitle)
    val priceView: TextView = view.findViewById(ViewIds.tvPrice)
    val timeView: TextView = view.findViewById<TextViewCustom>(ViewIds.lbTime)
    val addressView: TextView = view.findViewById<TextViewCustom>(ViewIds.lbAddress)
    val sizeView: TextView = view.findViewById<TextViewCustom>(ViewIds.lbSize)
    val thumbView: ImageView = view.findViewById(ViewIds.ivthumb)
    val viewsLabel: TextView = view.findViewById<TextViewCustom>(ViewIds.lbView)
    val viewsIcon: ImageView = view.findViewById(ViewIds.ivViews)
    /**
     * The whole row, used as the click target for opening the post.
     */
    val rootView: View = view
    val divider: View = view.findViewById(ViewIds.vLine)
}
