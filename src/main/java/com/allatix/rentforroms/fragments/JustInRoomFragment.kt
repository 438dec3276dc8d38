/*
 * Shows a paged feed of room adverts in a RecyclerView with pull-to-refresh and endless scrolling,
 * with the request and the toolbar title switched by shareMode. Loading starts in loadRooms, which
 * asks for a 30-row window at offset page * 30. Its callback passes the response to showRooms,
 * which fills or extends items, the list shared with AdvertAdapter. The page counter is shared by
 * three parts: the swipe-refresh listener and refresh() set it back to 0, and scrollListener
 * increments it before each further load. onActivityCreated must run first, since it builds the
 * adapter and attaches the scroll listener that drives later pages.
 */
package com.allatix.rentforroms.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ViewIds
import app.adapter.AdvertAdapter
import app.auth.FeedItemType
import app.auth.PostEditorFragment
import c.c.a.nav.AdvertClickListener
import c.c.a.nav.EndlessScrollListener
import c.c.a.nav.EventType
import c.c.a.nav.NavigationEvent
import c.c.a.nav.ResultCallback
import app.model.AdvertListResponse
import app.model.RoomPost
import com.allatix.rentforroms.R
import com.allatix.rentforroms.customs.SwipeRefreshLayoutCustom
import com.allatix.rentforroms.features.HomeActivity
import com.allatix.rentforroms.utils.Navigator
import org.greenrobot.eventbus.EventBus

class JustInRoomFragment : PostEditorFragment(), AdvertClickListener {

    /**
     * Feed rows are RoomPost adverts plus a trailing "Load More" string after a full page, which
     * is why the element type is Any.
     */
    var items = ArrayList<Any>()
    private var adapter: AdvertAdapter? = null
    /**
     * Zero-based page index; loadRooms turns it into an offset of page * 30.
     */
    private var page = 0
    /**
     * Set only by refresh() from the host activity; it picks the toolbar title and is passed to
     * getShareRooms.
     */
    private var shareMode = false


    override fun showItems(type: FeedItemType) {
    }

    override fun onLinkClick(url: String) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_just_in_room, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onRoomClick(advert: RoomPost) {
        val bundle = Bundle()
        bundle.putSerializable("ARG_ADVERT", advert)
        Navigator.openRoom(activity, advert, true)
    }

    /**
     * Reports whether the feed has stopped scrolling; it may only be called while the view exists,
     * since view!! throws otherwise.
     */
    override fun isListIdle(): Boolean {
        return view!!.findViewById<RecyclerView>(ViewIds.justInRecycler).scrollState == RecyclerView.SCROLL_STATE_IDLE
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        context?.let { context ->
            val linearLayoutManager = LinearLayoutManager(context)
            view!!.findViewById<RecyclerView>(ViewIds.justInRecycler).setHasFixedSize(true)
            view!!.findViewById<RecyclerView>(ViewIds.justInRecycler).setLayoutManager(linearLayoutManager)
            // The scroll listener is given the same layout manager the RecyclerView uses, so both
            // refer to one layout.
            scrollListener.setLayoutManager(linearLayoutManager)
            view!!.findViewById<RecyclerView>(ViewIds.justInRecycler).addOnScrollListener(scrollListener)

            view!!.findViewById<TextView>(ViewIds.toolbarTitle).text = getString(if (shareMode) R.string.share_rooms else R.string.just_in_room_title)

            // An adapter left from an earlier view is reattached without a new request, and its
            // rows persist because items is a field; only the first creation triggers loadRooms.
            if (adapter != null) {
                view?.findViewById<RecyclerView>(ViewIds.justInRecycler)?.adapter = adapter
            } else {
                adapter = AdvertAdapter(items, context, this, false)
                view?.findViewById<RecyclerView>(ViewIds.justInRecycler)?.adapter = adapter
                loadRooms()
            }

        }
        view!!.findViewById<ImageView>(ViewIds.backButton).setOnClickListener { v1: View? -> onBackClick(v1) }

        // Pull-to-refresh restarts paging: with page at 0, showRooms clears items before adding
        // the new first page, and the scroll listener is reset along with it.
        view!!.findViewById<SwipeRefreshLayoutCustom>(ViewIds.justInSwipeRefresh).setOnRefreshListener {
            page = 0
            this.scrollListener.reset()
            adapter?.clearAds()
            loadRooms()
        }

        view!!.findViewById<ImageView>(ViewIds.toolbarActionButton).setImageResource(R.drawable.ic_search_black_24dp)
        view!!.findViewById<ImageView>(ViewIds.toolbarActionButton).visibility = View.VISIBLE
        view!!.findViewById<ImageView>(ViewIds.toolbarActionButton).setOnClickListener {
            EventBus.getDefault().post(NavigationEvent(EventType.SEARCH))
        }
    }

    /**
     * Merges one response into items. With page 0 and a non-empty list, the old rows are dropped
     * first, so a refresh replaces rather than appends. An empty items then takes the adverts
     * directly; otherwise the last row is removed and the new adverts go to appendItems. An empty
     * adverts list leaves items unchanged apart from that clear.
     */
    fun showRooms(result: AdvertListResponse) {
        if (items.isNotEmpty() && page == 0) {
            items.clear()
            adapter?.notifyDataSetChanged()
        }
        adapter?.let {
            if (result.adverts.isNotEmpty()) {
                if (items.isEmpty()) {
                    items.addAll(result.adverts)
                    // A trailing placeholder marks that another page may follow
                    if (result.adverts.size >= 30) {
                        // Exactly 30 rows, the page size loadRooms asks for, give 31 items; 29
                        // rows add no placeholder.
                        items.add("Load More")
                    }
                    it.loadAds()
                    it.notifyDataSetChanged()
                } else {
                    // After the removal the size equals the removed index: 31 rows, remove index
                    // 30, size 30, which is the position reported to the adapter.
                    items.removeAt(items.size - 1)
                    it.notifyItemRemoved(items.size)
                    it.appendItems(result.adverts)
                }
             }
        }
    }

    private fun onBackClick(v1: View?) {
        EventBus.getDefault().post(NavigationEvent(EventType.ONBACKHOME))
    }

    /**
     * swipe controls the refresh spinner: it is true for first loads and refreshes and false for
     * scroll-triggered pages. For example, page 2 requests offset 60, limit 30.
     */
    private fun loadRooms(swipe: Boolean = true) {

        // Skipped when the view is gone, because every view access below goes through view!!.
        if (view?.findViewById<SwipeRefreshLayoutCustom>(ViewIds.justInSwipeRefresh) == null) return

        view!!.findViewById<SwipeRefreshLayoutCustom>(ViewIds.justInSwipeRefresh).isRefreshing = swipe
        val offset = page * 30
        val limit = 30

        apiService.getShareRooms(shareMode, offset, limit, object : ResultCallback<AdvertListResponse> {
            override fun onError(error: String) {

                // The response can arrive after the view is destroyed, so each callback checks
                // again before touching widgets.
                if (view?.findViewById<SwipeRefreshLayoutCustom>(ViewIds.justInSwipeRefresh) == null) return

                view!!.findViewById<SwipeRefreshLayoutCustom>(ViewIds.justInSwipeRefresh).isRefreshing = false
                showToast(error)
                view!!.findViewById<TextView>(ViewIds.justInMessageText).text = error
            }

            override fun onSuccess(result: AdvertListResponse) {
                if (view?.findViewById<SwipeRefreshLayoutCustom>(ViewIds.justInSwipeRefresh) == null) return

                // Earlier error text is cleared as soon as a response arrives.
                view!!.findViewById<TextView>(ViewIds.justInMessageText).text = ""
                if (result.isStatus) {
                    view!!.findViewById<SwipeRefreshLayoutCustom>(ViewIds.justInSwipeRefresh).isRefreshing = false
                    showRooms(result)
                } else {
                    // A failed status shows the server's message in place of the list.
                    view!!.findViewById<TextView>(ViewIds.justInMessageText).text = result.message
                }
            }
        })
    }

    private val scrollListener = object : EndlessScrollListener() {
        // The listener's own page argument is ignored; the fragment's counter is advanced and the
        // next window loads without the spinner.
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            this@JustInRoomFragment.page++
            loadRooms(false)
        }
    }

    /**
     * Re-reads share mode from the host, which must be a HomeActivity or the cast throws, then
     * retitles the toolbar and reloads from page 0. Unlike pull-to-refresh, it does not call
     * clearAds.
     */
    fun refresh() {
        if (activity == null) {
            return
        }
        shareMode = (activity as HomeActivity).isShareRoomMode()
        view!!.findViewById<TextView>(ViewIds.toolbarTitle).text = getString(if (shareMode) R.string.share_rooms else R.string.just_in_room_title)
        page = 0
        scrollListener.reset()

        loadRooms()
    }

    companion object {
        /**
         * Creates a new instance with an empty argument bundle.
         */
        fun create(): JustInRoomFragment {
            val fragment = JustInRoomFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
