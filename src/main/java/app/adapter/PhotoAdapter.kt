/*
 * Shows each Photo as a center-cropped thumbnail that Glide loads from its imageUrl, using a
 * single view type.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.model.Photo
import com.allatix.rentforroms.R
import com.allatix.rentforroms.utils.GlideApp

class PhotoAdapter(private var items: ArrayList<Photo>, private val context: Context)
    : RecyclerView.Adapter<ThumbnailViewHolder>() {
    override fun onBindViewHolder(holder: ThumbnailViewHolder, position: Int) {
        val item = items[position]
        // no_image is shown while the image loads. Glide replaces any earlier request on the same
        // ImageView, so a recycled holder does not keep its old photo.
        GlideApp
            .with(context)
            .load(item.imageUrl)
            .placeholder(R.drawable.no_image)
            .centerCrop()
            .into(holder.imageView)
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThumbnailViewHolder {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.test_photo_view, parent, false)
        return ThumbnailViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
