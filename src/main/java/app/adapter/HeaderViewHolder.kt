/*
 * Holds a feed header's title, icon and action views; RoomListAdapter sets the text and icon and
 * hides the action for Collection headers.
 */
package app.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.ViewIds
import com.allatix.rentforroms.customs.TextViewCustom

class HeaderViewHolder(view: View) : BaseViewHolder(view) {
    val titleView = view.findViewById<TextView>(ViewIds.tvHeaderTitle)
    val iconView = view.findViewById<ImageView>(ViewIds.ivHeaderIcon)
    val actionView = view.findViewById<TextViewCustom>(ViewIds.tvHeaderAction)
}
