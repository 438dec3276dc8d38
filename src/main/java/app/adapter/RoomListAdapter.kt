/*
 * Builds a mixed home feed from RoomPost and Article entries, choosing a view type for each entry
 * and a holder for each type. Depending on their FeedItemType, RoomPost rows become headers,
 * banner ads or room cells. Articles become article rows, and any other object becomes a load-more
 * row. Three banner views are created and requested once at construction and are then moved
 * between ad slots while binding. Taps on rooms, header actions and articles are forwarded to
 * AdvertClickListener.
 */
package app.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.auth.FeedItemType
import c.c.a.nav.AdvertClickListener
import app.model.Article
import app.model.RoomPost
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.allatix.rentforroms.R
import com.allatix.rentforroms.utils.GlideApp
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

class RoomListAdapter(
    private val items: ArrayList<Any>,
    private val context: Context,
    private val listener: AdvertClickListener
) : RecyclerView.Adapter<BaseViewHolder>() {

    /**
     * Fixed pool of banners reused across ad rows; an ad RoomPost's postId indexes into it, so
     * that postId must lie in 0..2.
     */
    private val adViews = arrayListOf<AdView>()

    /**
     * Banners start loading as soon as the adapter exists, before any ad row is bound, so a slot
     * can receive a banner that has already loaded.
     */
    init {
        for (i in 0..2) {
            AdView(context).apply {
                setAdSize(AdSize.BANNER)
                adUnitId = context.getString(R.string.adbannerId)
                adViews.add(this)
            }
        }

        loadAdViews()
    }

    /**
     * Each view type gets its own layout and holder. Type 4 gets a plain BaseViewHolder because
     * nothing is bound to the load-more row, and type 0 or any other value gets a room cell.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {

        return when (viewType) {
            1 -> LayoutInflater.from(context).inflate(R.layout.header_view, parent, false)
                .let { HeaderViewHolder(it) }

            2 -> {
                val view = LayoutInflater.from(context).inflate(R.layout.article_view, parent, false)

                ArticleViewHolder(view)
            }

            3 -> {
                val view = LayoutInflater.from(context).inflate(R.layout.ads_view, parent, false)
                AdContainerViewHolder(view)
            }

            4 -> LayoutInflater.from(context).inflate(R.layout.item_load_more, parent, false)
                .let { BaseViewHolder(it) }

            else -> LayoutInflater.from(context).inflate(R.layout.room_home_view_cell, parent, false)
                .let { RoomViewHolder(it) }
        }
    }

    /**
     * The casts rely on getItemViewType having derived the type from the same entry, so the item
     * class and holder class match; type 4 rows are left as inflated.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {

        when (holder.itemViewType) {
            2 -> {
                val article = items[position] as Article
                val articleViewHolder = holder as ArticleViewHolder
                articleViewHolder.apply {
                    titleView.text = article.title
                    descriptionView.text = article.shortDescription

                    GlideApp.with(context).load(article.imageUrl).placeholder(R.drawable.img_placeholder)
                        .centerCrop().transition(DrawableTransitionOptions.withCrossFade(1000)).into(imageView)

                    holder.itemView.setOnClickListener { onArticleClicked(article, it) }
                }
            }

            3 -> {
                val advert = items[position] as RoomPost
                val adHolder = holder as AdContainerViewHolder

                // A banner can be attached to only one parent, so it is detached from any earlier
                // container before being added here, and a reused slot drops the one it held.
                val adView = adViews[advert.postId]
                (adView.parent as ViewGroup?)?.removeView(adView)
                adHolder.adContainer.removeAllViews()
                adHolder.adContainer.addView(adView)
            }

            1 -> {
                val advert = items[position] as RoomPost
                val headerViewHolder = holder as HeaderViewHolder
                headerViewHolder.titleView.text = advert.header
                headerViewHolder.iconView.setImageResource(advert.imageHeader)

                headerViewHolder.actionView.setOnClickListener {
                    onHeaderActionClicked(
                        advert,
                        it,
                    )
                }

                // Collection headers keep their space but hide the action; because holders are
                // recycled, visibility is set on every bind.
                headerViewHolder.actionView.visibility =
                    if (advert.type == FeedItemType.Collection) View.INVISIBLE else View.VISIBLE
            }

            0 -> {
                val room = items[position] as RoomPost
                room.let {
                    val roomViewHolder = (holder as RoomViewHolder)

                    roomViewHolder.areaView.visibility = View.VISIBLE

                    roomViewHolder.priceView.text = it.formatPrice()
                    roomViewHolder.titleView.text = room.address.capitalize().trim()
                    // The area text is the localized label, the area value and the localized unit,
                    // joined by spaces, so an area of 25 reads as label, 25, unit.
                    roomViewHolder.areaView.text = "${context.getString(R.string.dientich)} ${it.area} ${context.getString(
                        R.string.metvuong)}"

                    // ShowTime rooms show an empty description line instead of the creation date.
                    roomViewHolder.descriptionView.text =
                        if (it.type == FeedItemType.ShowTime) "" else it.formattedCreatedAt().trim()

                    // An empty avatar URL skips Glide and shows the placeholder resource directly.
                    if (it.avatarUrl.isNotEmpty()) {
                        GlideApp.with(context).load(
                            it.avatarUrl
                        ).placeholder(R.drawable.img_placeholder)
                            .thumbnail(0.5f)
                            .transition(DrawableTransitionOptions.withCrossFade(1000))
                            .into(roomViewHolder.imageView)
                    } else {
                        roomViewHolder.imageView.setImageResource(R.drawable.img_placeholder)
                    }

                    roomViewHolder.rootView.setOnClickListener { onRoomClicked(room, it) }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    // View types: 0 room, 1 header, 2 article, 3 advert, 4 load more
    override fun getItemViewType(position: Int): Int {
        // Header rows are RoomPosts whose type is Article, JustInRoom, ShareRoom or Collection.
        // Other RoomPost types fall to the RecyclerView default of 0, which gives a room cell.
        return when (val item = items[position]) {
            is RoomPost -> {
                when (item.type) {
                    FeedItemType.Article, FeedItemType.JustInRoom, FeedItemType.ShareRoom, FeedItemType.Collection -> 1
                    FeedItemType.Ads -> 3
                    else -> super.getItemViewType(position)
                }
            }
            is Article -> 2
            else -> 4
        }
    }

    private fun onRoomClicked(advert: RoomPost, view: View) {
        listener.onRoomClick(advert)
    }

    private fun onHeaderActionClicked(advert: RoomPost, view: View) {
        listener.showItems(advert.type)
    }

    private fun onArticleClicked(article: Article, view: View) {
        listener.onLinkClick(article.link)
    }

    /**
     * Gives each banner a listener that hides it on failure and shows it on success, then requests
     * an ad for it.
     */
    private fun loadAdViews() {
        if (adViews.isNotEmpty()) {
            for (index in adViews.indices) {
                val adView = adViews[index]
                val adRequest = AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build()
                adView.adListener = AdLoadListener(adView)
                adView.loadAd(adRequest)
            }
        }
    }

    /**
     * Collapses a banner when no ad arrives, so a failed banner takes no space in its container,
     * and reveals it once an ad loads.
     */
    class AdLoadListener(private val view: AdView) : AdListener() {
        override fun onAdFailedToLoad(errorCode: Int) {
            Log.d("Ads ", " fall with error code $errorCode")
            view.visibility = View.GONE
        }

        override fun onAdLoaded() {
           view.visibility = View.VISIBLE
        }
    }

}
