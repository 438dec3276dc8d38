/*
 * Holds the layout that AdvertAdapter fills with a banner AdView.
 */
package app.adapter

import android.view.View
import android.widget.RelativeLayout
import app.ViewIds

class AdContainerViewHolder(view: View) : BaseViewHolder(view) {
    val adContainer = view.findViewById<RelativeLayout>(ViewIds.adContainer)
}
