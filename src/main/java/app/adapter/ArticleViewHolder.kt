/*
 * Holds the title, thumbnail and short-description views of one article row, looked up once so
 * RoomListAdapter can fill them on each bind.
 */
package app.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.ViewIds
import com.allatix.rentforroms.customs.TextViewCustom

class ArticleViewHolder(view: View) : BaseViewHolder(view) {
    val titleView = view.findViewById<TextView>(ViewIds.tvTitle)
    val imageView = view.findViewById<ImageView>(ViewIds.ivthumb)
    val descriptionView = view.findViewById<TextViewCustom>(ViewIds.tvShortDescription)
}
