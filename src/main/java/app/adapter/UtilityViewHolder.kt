/*
 * Holds the icon and title of one tile so UtilityAdapter can recolor them on each bind.
 */
package app.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.ViewIds

class UtilityViewHolder(view: View) : BaseViewHolder(view) {
    val iconView: ImageView = view.findViewById(ViewIds.ivIcon)
    val titleView: TextView = view.findViewById(ViewIds.lbTitle)
}
