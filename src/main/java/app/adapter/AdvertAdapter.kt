/*
 * Backs a room listing whose items mix RoomPost entries, Int entries that index into adViews, and
 * a trailing "Load More" string. getItemViewType maps Int entries to type 1 and everything else to
 * type 0. onCreateViewHolder and onBindViewHolder switch on that type to build and fill either an
 * advert row or an ad container. Taps on a room go to the AdvertClickListener, which is also asked
 * whether the list is idle before a banner is attached.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import c.c.a.nav.AdvertClickListener
import app.model.RoomPost
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.allatix.rentforroms.R
import com.allatix.rentforroms.utils.GlideApp
import com.allatix.rentforroms.utils.RentalUtils
import com.google.android.gms.ads.AdView

class AdvertAdapter(
    private var items: ArrayList<Any>,
    private val context: Context,
    private val delegate: AdvertClickListener,
    private val alwaysShowBadge: Boolean
) :
    RecyclerView.Adapter<BaseViewHolder>() {
    /**
     * Banner views that Int items point into: an item n shows adViews[n]. clearAds empties this
     * list but leaves the Int entries in items.
     */
    private var adViews = ArrayList<AdView>()

    /**
     * Adds a "Load More" marker only when the page has at least 30 posts. Example: with 10 items,
     * 30 new posts give 41 items and a 31-row insert from position 10, while 29 posts give 39
     * items and a 29-row insert.
     */
    fun appendItems(values: ArrayList<RoomPost>) {
        val position = items.size
        items.addAll(values)
        if (values.size >= 30) {
            items.add("Load More")
        }
        notifyItemRangeInserted(position, items.size - position)
    }

    fun loadAds() {
        // Delegates to RentalUtils.fillAdViews with the current item count, 0, the context and
        // both lists.
        RentalUtils.fillAdViews(items.size, 0, context, adViews, items)
    }

    fun clearAds() {
        adViews.clear()
    }

    fun removeRoom(room: RoomPost) {
        if (items.isEmpty()) return
        // indexOf matches by equals, so an equal RoomPost instance also counts as a match. A post
        // that is not in the list leaves the list unchanged.
        val position = items.indexOf(room)
        if (position != -1) {
            items.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        when (holder.itemViewType) {
            0 -> {
                val item = items[position]
                // Only RoomPost items are bound. The "Load More" string also has view type 0, but
                // none of its row's fields are set here.
                when (item) {
                    is RoomPost -> {
                        val viewHolder = holder as AdvertViewHolder
                        // The first row has no divider; a reused holder gets it back.
                        viewHolder.divider.visibility = if (position == 0) View.INVISIBLE else View.VISIBLE
                        viewHolder.titleView.text =
                            if (item.title.length > 0)
                                item.title.capitalize()
                            else
                                ""
                        viewHolder.addressView.text =
                            if (item.address.length > 0)
                                item.address.capitalize()
                            else ""
                        viewHolder.timeView.text = item.formattedCreatedAt()
                        val sizeText = "${context.getString(R.string.dientich)} ${item.area} ${context.getString(R.string.metvuong)}"
                        viewHolder.sizeView.text = sizeText
                        viewHolder.priceView.text = item.formatPrice()
                        viewHolder.viewsLabel.text = item.totalView
                        // The icon shows only for expired posts unless alwaysShowBadge forces it
                        // on; the label then copies the icon's visibility.
                        viewHolder.viewsIcon.visibility =
                            if (!item.isExpired) View.GONE else View.VISIBLE
                        if (alwaysShowBadge) {
                            viewHolder.viewsIcon.visibility = View.VISIBLE
                        }
                        viewHolder.viewsLabel.visibility = viewHolder.viewsIcon.visibility

                        // Requests a 512 by 384 center-cropped image and shows a half-size
                        // thumbnail first. It cross-fades over 1000 ms and falls back to no_image
                        // if the load fails.
                        GlideApp
                            .with(context)
                            .load(item.avatarUrl)
                            .error(R.drawable.no_image)
                            .centerCrop()
                            .override(512, 384)
                            .transition(DrawableTransitionOptions.withCrossFade(1000))
                            .thumbnail(.5f)
                            .into(viewHolder.thumbView)

                        viewHolder.rootView.setOnClickListener {
                            delegate.onRoomClick(item)
                        }
                    }
                }
            }
            1 -> {
                val viewHolder = holder as AdContainerViewHolder
                val adPosition = items[position] as Int
                // A recycled slot may still hold the banner of another row.
                viewHolder.adContainer.removeAllViews()
                // An index beyond adViews, for example after clearAds, leaves the container empty.
                if (adPosition < adViews.size) {
                    val adView = adViews[adPosition]
                    val parent = adView.parent
                    // A view can have only one parent, so the banner is taken out of the row it
                    // was last shown in before it can be added here.
                    if (parent != null) {
                        (parent as ViewGroup).removeView(adView)
                    }
                    // While the list is idle the AdView is still detached but not added back.
                    if (!delegate.isListIdle()) {
                        viewHolder.adContainer.addView(adView)
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        // Int entries are indices into adViews
        when (item) {
            is Int -> {
                return 1
            }
            else -> {
                return 0
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val inflater = LayoutInflater.from(context)
        // Type 1 gets the ad layout; any other type gets the advert row.
        if (viewType == 1) {
            val view = inflater.inflate(R.layout.ads_view, parent, false)
            return AdContainerViewHolder(view)
        }
        val view = inflater.inflate(R.layout.item_advert_view_custom, parent, false)
        return AdvertViewHolder(view)
    }
}
