/*
 * Lists related rooms with a single row layout. Each RoomPost in items is bound into a
 * RelatedViewHolder, and a tap on it is passed to the AdvertClickListener. Items of any other type
 * still get a row, but none of its fields are set.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import c.c.a.nav.AdvertClickListener
import app.model.RoomPost
import com.allatix.rentforroms.R
import com.allatix.rentforroms.utils.GlideApp

class RelatedAdapter(
    private var items: ArrayList<Any>,
    private val context: Context,
    private val delegate: AdvertClickListener) :
    RecyclerView.Adapter<BaseViewHolder>() {
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val item = items[position]
        when (item) {
            is RoomPost -> {
                val viewHolder = holder as RelatedViewHolder
                // The first row has no divider; a reused holder gets it back.
                viewHolder.divider.visibility = if (position == 0) View.INVISIBLE else View.VISIBLE
                // Empty text is shown as "" directly instead of being capitalized.
                viewHolder.titleView.text =
                    if (item.title.length > 0) item.title.capitalize() else ""
                viewHolder.addressView.text =
                    if (item.address.length > 0) item.address.capitalize() else ""
                viewHolder.timeView.text = item.formattedCreatedAt()
                val sizeText = "${context.getString(R.string.dientich)} ${item.area} ${context.getString(R.string.metvuong)}"
                viewHolder.sizeView.text = sizeText
                viewHolder.priceView.text = item.formatPrice()
                // The view count text is always cleared, so the label shows nothing even when it
                // is visible.
                viewHolder.viewsLabel.text = ""
                // Icon and label are shown only for expired posts.
                viewHolder.viewsIcon.visibility =
                    if (!item.isExpired) View.GONE else View.VISIBLE
                viewHolder.viewsLabel.visibility = viewHolder.viewsIcon.visibility

                // no_image stands in while loading. A half-size thumbnail request shows first, and
                // each image is center-cropped.
                GlideApp
                    .with(context)
                    .load(item.avatarUrl)
                    .placeholder(R.drawable.no_image)
                    .centerCrop()
                    .thumbnail(.5f)
                    .into(viewHolder.thumbView)

                // Captures this RoomPost, so a tap reports the item bound to this row.
                viewHolder.rootView.setOnClickListener {
                    delegate.onRoomClick(item)
                }
            }
        }
    }

    /**
     * Every view type gets the related row layout, which matches the cast in onBindViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.item_related, parent, false)
        return RelatedViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
