/*
 * Holds the thumbnail ImageView that PhotoAdapter loads each photo into.
 */
package app.adapter

import android.view.View
import android.widget.ImageView
import app.ViewIds

class ThumbnailViewHolder(view: View) : BaseViewHolder(view) {
    val imageView: ImageView
    init {
        imageView = view.findViewById(ViewIds.ivthumb)
    }
}
