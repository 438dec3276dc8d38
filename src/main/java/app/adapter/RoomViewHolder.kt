/*
 * Holds one room cell's price, title, area, description and thumbnail views; rootView is the whole
 * row, which RoomListAdapter makes clickable to report the room to its listener.
 */
package app.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.ViewIds
import com.allatix.rentforroms.customs.TextViewCustom

class RoomViewHolder(view: View) : BaseViewHolder(view) {
    val priceView = view.findViewById<TextView>(ViewIds.tvPrice)
    val titleView = view.findViewById<TextView>(ViewIds.tvTitle)
    val areaView = view.findViewById<TextViewCustom>(ViewIds.tvArea)
    val descriptionView = view.findViewById<TextViewCustom>(ViewIds.tvDescription)
    val imageView = view.findViewById<ImageView>(ViewIds.ivthumb)
    val rootView = view
}
