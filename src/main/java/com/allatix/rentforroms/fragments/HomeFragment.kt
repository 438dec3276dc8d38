/*
 * Builds the home feed as one mixed list shown in a two-column grid, filled by a chain of three
 * server requests. refreshRooms fetches just-in rooms and rebuilds the list. Its success starts
 * loadShareRooms, whose success appends share rooms through showShareRooms, which in turn starts
 * loadMoreRooms for the first page of paged rooms; later pages come from the scroll listener. The
 * fields pageIndex, shareRoomsLoaded and hasLoadedMore record how far the chain got.
 * onActivityCreated uses them to resume when the view is rebuilt while the items list is kept, and
 * the swipe-to-refresh handler resets them before starting over. Every request callback first
 * checks that the view still exists before touching widgets.
 */
package com.allatix.rentforroms.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ViewIds
import app.adapter.RoomListAdapter
import app.auth.BaseActivity
import app.auth.FeedItem
import app.auth.FeedItemType
import app.auth.PostEditorFragment
import app.model.AdvertListResponse
import app.model.RoomPost
import c.c.a.nav.AdvertClickListener
import c.c.a.nav.EndlessScrollListener
import c.c.a.nav.EventType
import c.c.a.nav.NavigationEvent
import c.c.a.nav.ResultCallback
import com.allatix.rentforroms.R
import com.allatix.rentforroms.customs.SwipeRefreshLayoutCustom
import com.allatix.rentforroms.utils.Navigator
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.greenrobot.eventbus.EventBus

class HomeFragment : PostEditorFragment(), AdvertClickListener {

    /**
     * Zero-based page of the paged request; loadMoreRooms turns it into an offset of pageIndex *
     * 30, so page 2 asks from item 60.
     */
    private var pageIndex = 0

    /**
     * Set only when the share-room request succeeds; while false on a view rebuild,
     * onActivityCreated restarts the chain at the share-room step.
     */
    private var shareRoomsLoaded: Boolean = false

    /**
     * Set by appendRooms when any paged response succeeds, even an empty one; until then the
     * scroll listener does not advance pages, and onActivityCreated retries the first page.
     */
    private var hasLoadedMore: Boolean = false

    private val loadMoreListener: LoadMoreListener = LoadMoreListener()


    /**
     * The same list is handed to the adapter in onActivityCreated, so every change here must be
     * followed by a notify call. It holds feed items (headers, adverts, ad rows) and the plain
     * string "Load More" as a paging marker, hence the element type Any.
     */
    private val items: ArrayList<Any> = ArrayList()

    /**
     * Null until onActivityCreated builds it; the notify calls do nothing while it is null.
     */
    private var adapter: RoomListAdapter? = null

    companion object {
        /**
         * Returns a fragment with an empty arguments bundle; no argument is read back.
         */
        fun newInstance(): HomeFragment {
            val fragment = HomeFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    private inner class LoadMoreListener : EndlessScrollListener() {
        /**
         * Requests the next page only after the first paged response has arrived; the page number
         * passed in by the scroll listener is not used, and pageIndex is advanced instead.
         */
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            if (hasLoadedMore) {
                pageIndex++
                loadMoreRooms()
            }
        }
    }

    private fun loadMoreRooms() {
        // Returns without a request when the view or its refresh layout is gone.
        if (this.view?.findViewById<SwipeRefreshLayoutCustom>(ViewIds.swipeRefreshLayout) == null) return
        val offset = pageIndex * 30
        apiService.getRoomHome(offset, object : ResultCallback<AdvertListResponse> {
            override fun onSuccess(result: AdvertListResponse) {
                if (this@HomeFragment.view?.findViewById<SwipeRefreshLayoutCustom>(ViewIds.swipeRefreshLayout) == null) return
                // A response with a false status leaves the list as is and shows the server
                // message; on success the spinner stops and the message line is cleared.
                if (result.isStatus) {
                    this@HomeFragment.view?.findViewById<SwipeRefreshLayoutCustom>(ViewIds.swipeRefreshLayout)?.isRefreshing = false
                    appendRooms(result)
                    this@HomeFragment.view?.findViewById<TextView>(ViewIds.messageText)?.text = ""

                } else {
                    this@HomeFragment.view?.findViewById<TextView>(ViewIds.messageText)?.text = result.message
                }
            }

            override fun onError(message: String) {
                if (this@HomeFragment.view?.findViewById<SwipeRefreshLayoutCustom>(ViewIds.swipeRefreshLayout) == null) return
                this@HomeFragment.view?.findViewById<SwipeRefreshLayoutCustom>(ViewIds.swipeRefreshLayout)?.isRefreshing = false
                this@HomeFragment.view?.findViewById<TextView>(ViewIds.messageText)?.text = message
            }
        })
    }

    /**
     * Appends the share header, the share adverts and a second ad row after the just-in block,
     * notifies only that appended range, then starts the paged step. This ad row carries postId 1,
     * the just-in ad row postId 0.
     */
    private fun showShareRooms(result: AdvertListResponse) {
        val oldSize = items.size

        // share room item
        val shareItem: FeedItem = RoomPost()
        shareItem.header = getString(R.string.share_rooms)
        shareItem.imageHeader = R.drawable.ic_group_black_48dp
        shareItem.type = FeedItemType.ShareRoom
        items.add(shareItem)

        items.addAll(result.adverts)

        // ad item
        val adItem: FeedItem = RoomPost()
        adItem.postId = 1
        adItem.type = FeedItemType.Ads
        items.add(adItem)

        if (this@HomeFragment.view?.findViewById<RecyclerView>(ViewIds.recyclerView) == null) {
            // reference to recycler view is lost
            // this will happen if home fragment's view is unloaded
            // but its instance is still kept in memory
        } else { // now update the full adapter
            adapter?.notifyItemRangeInserted(oldSize, items.size - oldSize)
        }
        // load the next page of rooms
        loadMoreRooms()

    }

    /**
     * Asks for six share rooms from position 0. Only success sets shareRoomsLoaded and continues
     * the chain; an error or a false status shows the message and the chain stops here until a
     * refresh or a view rebuild.
     */
    private fun loadShareRooms() {
        // Second step of the refresh chain: latest, then share rooms, then paged.
        apiService.getShareRooms(0, 6, object : ResultCallback<AdvertListResponse> {
            override fun onSuccess(result: AdvertListResponse) {
                if (this@HomeFragment.view?.findViewById<SwipeRefreshLayoutCustom>(ViewIds.swipeRefreshLayout) == null) return
                if (result.isStatus) {
                    shareRoomsLoaded = true
                    showShareRooms(result)
                    this@HomeFragment.view?.findViewById<TextView>(ViewIds.messageText)?.text = ""

                } else {
                    this@HomeFragment.view?.findViewById<TextView>(ViewIds.messageText)?.text = result.message
                }
            }

            override fun onError(message: String) {
                if (this@HomeFragment.view?.findViewById<SwipeRefreshLayoutCustom>(ViewIds.swipeRefreshLayout) == null) return
                this@HomeFragment.view?.findViewById<TextView>(ViewIds.messageText)?.text = message
            }

        })
    }

    /**
     * Adds one page of paged rooms. An empty or missing page only sets hasLoadedMore. The first
     * page is preceded by the collection header, and a page of 30 or more rooms is followed by the
     * "Load More" marker. Example: a first page of 30 on a list of 16 items adds the header, 30
     * rooms and the marker, notifying 32 rows from position 16.
     */
    private fun appendRooms(result: AdvertListResponse) {
        hasLoadedMore = true

        if (!result.adverts.isNullOrEmpty()) {
            // Without the recycler view the page is dropped, while hasLoadedMore stays true.
            if (this@HomeFragment.view?.findViewById<RecyclerView>(ViewIds.recyclerView) == null) return
            val oldSize = items.size

            // Pages after the first replace the trailing "Load More" item, when there is one.
            // Rows from oldSize on are notified as inserted; the replaced slot now holds a room,
            // another view type, so the list binds it afresh.
            if (pageIndex > 0) items.remove("Load More") /* remove paging item : load more */
            else {
                // collection header ( first time shown )
                val collectionItem: FeedItem = RoomPost()
                collectionItem.header = getString(R.string.collection)
                collectionItem.imageHeader = R.drawable.ic_collection_header
                collectionItem.type = FeedItemType.Collection
                items.add(collectionItem)
            }

            items.addAll(result.adverts)

            // A page shorter than 30 adds no marker, so the list ends with its last room.
            if (result.adverts.size >= 30) {
                // paging item : load more
                items.add("Load More")
            }

            // now update the full adapter
            adapter?.notifyItemRangeInserted(oldSize, items.size - oldSize)
        }
    }

    /**
     * User has a new room for post
     */

    private fun onPostRoomClicked() {

        // A non-empty stored token counts as signed in and opens the post editor directly;
        // otherwise a dialog offers sign-in, and its cancel button only closes it.
        if (preferences.getToken().isNotEmpty()) {
            Navigator.openPostRoom(activity, null)
        } else {
            context?.let {
                val dialog = AlertDialog.Builder(it)
                        .setTitle(getString(R.string.request_login_title))
                        .setMessage(getString(R.string.request_login_message))
                        .setNegativeButton(getString(R.string.huybo)) { dialog, which ->
                        }
                        .setPositiveButton(getString(R.string.dangnhap)) { dialog, which ->
                            Navigator.openSignIn(activity)
                        }
                        .show()

                // getButton is read after show(), because an AlertDialog's buttons exist only once
                // it is shown.
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(it, R.color.red_color))
            }
        }
    }

    /**
     * First step of the load chain. Success rebuilds the list from scratch and then starts the
     * share-room step.
     */
    private fun refreshRooms() {
        // Bails out when the view is gone; otherwise the spinner shows for the first request.
        if (this.view?.findViewById<SwipeRefreshLayoutCustom>(ViewIds.swipeRefreshLayout) == null) return
        this@HomeFragment.view?.findViewById<SwipeRefreshLayoutCustom>(ViewIds.swipeRefreshLayout)?.isRefreshing = true
        // Six just-in rooms from offset 0; success replaces the whole list and then starts the
        // share-room step.
        apiService.getJustInRooms(0, 6, object : ResultCallback<AdvertListResponse> {
            override fun onSuccess(result: AdvertListResponse) {
                if (this@HomeFragment.view?.findViewById<SwipeRefreshLayoutCustom>(ViewIds.swipeRefreshLayout) == null) return
                if (result.isStatus) {
                    this@HomeFragment.view?.findViewById<SwipeRefreshLayoutCustom>(ViewIds.swipeRefreshLayout)?.isRefreshing = false

                    showJustInRooms(result)

                    this@HomeFragment.loadShareRooms()
                    this@HomeFragment.view?.findViewById<TextView>(ViewIds.messageText)?.text = ""

                } else {
                    this@HomeFragment.view?.findViewById<TextView>(ViewIds.messageText)?.text = result.message
                }
            }

            override fun onError(message: String) {
                if (this@HomeFragment.view?.findViewById<SwipeRefreshLayoutCustom>(ViewIds.swipeRefreshLayout) == null) return
                this@HomeFragment.view?.findViewById<SwipeRefreshLayoutCustom>(ViewIds.swipeRefreshLayout)?.isRefreshing = false
                this@HomeFragment.view?.findViewById<TextView>(ViewIds.messageText)?.text = message
            }
        })
    }


    /**
     * Retypes every just-in advert as ShowTime before it enters the list, so those rows carry that
     * item type.
     */
    private fun markShowTime(result: AdvertListResponse) {
        for (post in result.adverts) {
            post.type = FeedItemType.ShowTime
        }
    }

    /**
     * Opens the detail screen for the tapped advert, passing true to Navigator.openRoom.
     */
    override fun onRoomClick(advert: RoomPost) {
        Navigator.openRoom(activity, advert, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_home, container, false)

        // The grid has two columns; the span lookup decides which rows fill both.
        context?.let {
            // create main layout manager
            val layoutManager = GridLayoutManager(it, 2)
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // Positions 0, 7, 8, 15 and 16 span both columns, as does the last row once
                    // the list has more than 16 items. With six just-in and six share rooms these
                    // are the just-in header, first ad row, share header, second ad row and
                    // collection header; the rooms sit two per row.
                    return if (position == 0 || position == 15 || position == 7 || position == 8 ||
                            position == 16) 2
                    else if (position == items.size - 1 && items.size > 16) 2
                    else 1
                }
            }

            // set up recycler view
            view.findViewById<RecyclerView>(ViewIds.recyclerView).setHasFixedSize(true)
            view.findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager = layoutManager
            // The load-more listener is given this layout manager before it is added as a scroll
            // listener.
            loadMoreListener.setLayoutManager(layoutManager)
            view.findViewById<RecyclerView>(ViewIds.recyclerView).addOnScrollListener(loadMoreListener)
        }

        return view
    }

    /**
     * Attaches the adapter over the kept items list and resumes the load chain where it stopped.
     * An empty list restarts from just-in rooms, missing share rooms reloads those, and a missing
     * first page fetches it; a complete list sends no request. It also wires the post button and
     * pull-to-refresh, hides the back button and shows the logo.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        context?.let {
            // set up list adapter
            adapter = RoomListAdapter(items, it, this)
            view!!.findViewById<RecyclerView>(ViewIds.recyclerView).adapter = adapter

            // toolbar title
            view!!.findViewById<TextView>(ViewIds.titleText).text = getString(R.string.appname)

        }

        if (items.isEmpty()) {
            // first load
            refreshRooms()

        } else if (!shareRoomsLoaded) {
            // load share rooms
            loadShareRooms()

        } else if (!hasLoadedMore) {
            // load more pages of rooms
            loadMoreRooms()
        }

        view!!.findViewById<FloatingActionButton>(ViewIds.postRoomButton).setOnClickListener {
            onPostRoomClicked()
        }

        // swipe room list; to update for "just in" rooms.
        view!!.findViewById<SwipeRefreshLayoutCustom>(ViewIds.swipeRefreshLayout).setOnRefreshListener {
            // reset paging state
            shareRoomsLoaded = false
            hasLoadedMore = false
            pageIndex = 0

            // Starts over from the first step; the list itself is cleared only when the just-in
            // response arrives.
            refreshRooms()
        }


        view!!.findViewById<ImageView>(ViewIds.backButton).visibility = View.INVISIBLE
        view!!.findViewById<ImageView>(ViewIds.logoImage).visibility = View.VISIBLE

    }

    /**
     * Header taps post a navigation event on the default EventBus for the just-in, article and
     * share-room types; any other type does nothing.
     */
    override fun showItems(type: FeedItemType) {


        when (type) {

            FeedItemType.JustInRoom -> {
                val args = Bundle()
                args.putSerializable("SHARE_MODUN", false)
                EventBus.getDefault().post(NavigationEvent(EventType.JUSTIN))
            }

            FeedItemType.Article -> {
                EventBus.getDefault().post(NavigationEvent(EventType.ARTICAL))
            }

            FeedItemType.ShareRoom -> {
                val args = Bundle()
                args.putSerializable("SHARE_MODUN", true)
                EventBus.getDefault().post(NavigationEvent(EventType.SHARE_ROOM))
            }
            else -> {
            }
        }

    }

    /**
     * Opens the link in whichever app handles ACTION_VIEW, in a new task; a parse or launch
     * failure shows its message as a toast.
     */
    override fun onLinkClick(url: String) {
        try {
            val address = Uri.parse(url)
            val openLinkIntent = Intent(Intent.ACTION_VIEW, address)
            openLinkIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            activity?.startActivity(openLinkIntent)
        } catch (e: Exception) {
            showToast(e.message)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Requires the host to be a BaseActivity, or the cast throws. The terms flag is cleared
        // before the terms screen opens, so the screen is shown once.
        val baseActivity = requireActivity() as BaseActivity
        if (baseActivity.preferences.shouldShowTerms()) {
            baseActivity.preferences.hideTerms()
            Navigator.openTerms(requireActivity())
        }
    }

    /**
     * Whether the room list is not scrolling
     */
    override fun isListIdle(): Boolean {
        // Needs the view to exist; returns true only in SCROLL_STATE_IDLE, not while the list is
        // dragged or settling.
        return view!!.findViewById<RecyclerView>(ViewIds.recyclerView).scrollState == RecyclerView.SCROLL_STATE_IDLE
    }

    /**
     * Rebuilds the list from scratch as the just-in header, the just-in adverts, then an ad row
     * with postId 0. The whole data set is notified because the earlier rows are replaced.
     */
    fun showJustInRooms(result: AdvertListResponse) {

        // clear any remaining objects
        if (items.isNotEmpty())
            items.clear()

        // just in header item
        val justInItem: FeedItem = RoomPost()
        justInItem.header = getString(R.string.phongmoidang)
        justInItem.imageHeader = R.drawable.ic_just_in_header
        justInItem.type = FeedItemType.JustInRoom
        items.add(justInItem)


        markShowTime(result)
        // add list of adverts to be show
        items.addAll(result.adverts)

        // ad item
        val adItem: FeedItem = RoomPost()
        adItem.postId = 0
        adItem.type = FeedItemType.Ads
        items.add(adItem)

        if (this@HomeFragment.view?.findViewById<RecyclerView>(ViewIds.recyclerView) == null) {
            // reference to recycler view is lost
            // this will happen if home fragment's view is unloaded
            // but its instance is still kept in memory
        } else {
            // now update the full adapter
            adapter?.notifyDataSetChanged()
        }
    }
}
