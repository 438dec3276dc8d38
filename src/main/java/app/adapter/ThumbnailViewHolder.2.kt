package app.adapter

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.ViewIds

/**
 * Minimal holder for one thumbnail image, not tied to BaseViewHolder.
 */
class ThumbnailViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val imageView: ImageView = view.findViewById(ViewIds.ivthumb)
}
