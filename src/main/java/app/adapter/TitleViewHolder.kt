/*
 * Holds a single label view for a title row.
 */
package app.adapter

import android.view.View
import android.widget.TextView
import app.ViewIds

class TitleViewHolder(view: View) : BaseViewHolder(view) {
    val labelView = view.findViewById<TextView>(ViewIds.tvLabel)
}
