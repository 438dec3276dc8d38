/*
 * Drives a RecyclerView list whose backing items are a mixed list of PageHeader, RoomPost, String
 * and Int entries. The view type for each row comes from the runtime type of its item, so the same
 * list decides both how a row is inflated and how it is bound. addItems appends posts and may add
 * a trailing load-more marker. Int entries are indexes into adViews, which loadAds hands to
 * RentalUtils.fillAdViews together with the item list. Row clicks are not handled here but
 * forwarded to the ViewCallback delegate.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import c.c.a.nav.ViewCallback
import app.model.RoomPost
import app.model.PageHeader
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.allatix.rentforroms.R
import com.allatix.rentforroms.utils.GlideApp
import com.allatix.rentforroms.utils.RentalUtils
import com.google.android.gms.ads.AdView

/**
 * items is kept as the same ArrayList object the caller passed in, so addItems and
 * RentalUtils.fillAdViews change the caller's list as well.
 */
class PlaceAdapter(
        private var items: ArrayList<Any>,
        private val context: Context,
        private val delegate: ViewCallback):RecyclerView.Adapter<BaseViewHolder>(){

    /**
     * The adapter only indexes into this list, through the Int entries of items; an index at or
     * past its size leaves the ad slot empty.
     */
    private var adViews = ArrayList<AdView>()

    fun addItems(itemsToAdd: ArrayList<RoomPost>) {
        val oldCount = items.size
        this.items.addAll(itemsToAdd)
        // A batch of 30 or more posts is read as a sign that more pages exist, so a String marker
        // is appended, and getItemViewType maps it to type 3.
        if(itemsToAdd.size >= 30) {
            items.add("Load More")
        }
        // Covers the posts and the optional marker in one range, e.g. 10 existing items plus 30
        // posts gives notifyItemRangeInserted(10, 31).
        notifyItemRangeInserted(oldCount, items.size - oldCount)
    }

    fun loadAds() {
        RentalUtils.fillAdViews(items.size, 0, context, adViews, items)
    }

    fun clearAdViews() {
        adViews.clear()
    }

    /**
     * A PageHeader with an empty header becomes a label row (0), and one with text becomes a title
     * row (1); an unknown type falls back to 2, which onBindViewHolder draws only for a RoomPost.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return when(item) {
            is PageHeader -> if(item.header.isNotEmpty()) 1 else 0
            is RoomPost -> 2
            is String -> 3
            is Int -> 4
            else -> 2
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return when (viewType) {
            0 -> LabelViewHolder(LayoutInflater.from(context).inflate(R.layout.item_place, parent, false))
            1 ->  TitleViewHolder(LayoutInflater.from(context).inflate(R.layout.item_place_header, parent, false))
            2 -> AdvertViewHolder(LayoutInflater.from(context).inflate(R.layout.item_advert_view_custom, parent, false))
            // The load-more row uses the plain BaseViewHolder, and onBindViewHolder has no case
            // for type 3.
            3 -> BaseViewHolder(LayoutInflater.from(context).inflate(R.layout.item_load_more, parent, false))
            4 -> AdContainerViewHolder(LayoutInflater.from(context).inflate(R.layout.ads_view, parent, false))
            else -> LabelViewHolder(LayoutInflater.from(context).inflate(R.layout.item_place, parent, false))
        }
    }

    private fun onPlaceClick (rawData: Any, view: View) {
        // The cast holds because this handler is attached only in the type-0 branch, where the
        // item is already a PageHeader.
        val data = rawData as PageHeader
        delegate.onPlaceClick(data)
    }

    private fun onHeaderClick (view: View) {
        delegate.onNearbyClick()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    private fun onAdvertClick(rawData: Any, view: View)  {
        val data = rawData as RoomPost
        delegate?.onRoomClick(data)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        when(holder.itemViewType){
            0 ->{
                val item = items[position] as PageHeader
                (holder as LabelViewHolder).label.text = item.description
                holder.itemView.setOnClickListener{ view -> onPlaceClick(item,view) }
            }
            1 ->{
                val item = items[position] as PageHeader
                (holder as TitleViewHolder).labelView.text = item.header
                // Only a title row at the very top of the list opens the nearby action.
                if(position == 0){
                    holder.itemView.setOnClickListener{ view -> onHeaderClick(view) }
                }
            }
            2 ->{
                //Item
                val item = items[position]
                if(item is RoomPost) {
                    holder as AdvertViewHolder
                    // The divider is hidden above the first row only.
                    holder.divider.visibility = if (position == 0) View.INVISIBLE else View.VISIBLE
                    holder.titleView.text =
                            if (item.title.isNotEmpty()) item.title.capitalize() else ""
                    holder.addressView.text =
                            if (item.address.isNotEmpty()) item.address.capitalize() else ""
                    holder.timeView.text = item.formattedCreatedAt()
                    holder.sizeView.text = item.formatArea(context)
                    holder.priceView.text = item.formatPrice()
                    // The views icon and label appear only for expired posts, and the label copies
                    // the icon's visibility.
                    holder.viewsIcon.visibility = if(!item.isExpired) View.GONE else View.VISIBLE
                    holder.viewsLabel.visibility = holder.viewsIcon.visibility
                    // Glide shows a placeholder, decodes at 512x384 and cross-fades the loaded
                    // image in over 1000 ms.
                    GlideApp.with(context).load(item.avatarUrl)
                            .placeholder(R.drawable.placeholder_rectangle)
                            .override(512, 384)
                            .transition(DrawableTransitionOptions.withCrossFade(1000))
                            .into(holder.thumbView)
                    holder.rootView.setOnClickListener { v -> onAdvertClick(item, v) }
                }
            }
            4 -> {
                // Clearing the container first keeps a recycled holder from still showing an
                // earlier ad.
                val index = items[position] as Int
                (holder as AdContainerViewHolder).adContainer.removeAllViews()
                if (index < adViews.size) {
                    val adView = adViews[index]
                    (adView.parent as ViewGroup?)?.removeView(adView)
                    holder.adContainer.addView(adView)
                }
            }
        }
    }

}
