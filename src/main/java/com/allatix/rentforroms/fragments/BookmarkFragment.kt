/*
 * Shows the user's bookmarked rooms in a pull-to-refresh list, with an info line for an empty
 * result or an error, and opens a room when one is tapped. onCreateView inflates the layout and
 * gives the list its layout manager. onActivityCreated sets the toolbar, builds a new
 * AdvertAdapter over the bookmarks list each time the view is created, and loads only while that
 * list is empty. loadBookmarks shows the spinner and calls the API service; a successful response
 * flows through applyResult into updateBookmarks, which refills the shared list and toggles the
 * empty message. Each callback returns early if the view is already gone.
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

import app.adapter.AdvertAdapter
import app.auth.FeedItemType
import app.auth.PostEditorFragment
import app.model.BookmarkListResponse
import app.model.RoomPost
import c.c.a.nav.AdvertClickListener
import c.c.a.nav.EventType
import c.c.a.nav.NavigationEvent
import c.c.a.nav.ResultCallback

import com.allatix.rentforroms.R
import com.allatix.rentforroms.customs.SwipeRefreshLayoutCustom
import com.allatix.rentforroms.customs.TextViewCustom
import com.allatix.rentforroms.utils.Navigator

import org.greenrobot.eventbus.EventBus

class BookmarkFragment : PostEditorFragment(), AdvertClickListener {
    /**
     * Readable from outside but only assigned through setAdapter2.
     */
    var adapter: AdvertAdapter? = null
        private set

    /**
     * Shared by reference with the adapter and refilled in place; it outlives the view, which lets
     * onActivityCreated skip the request when bookmarks are already held.
     */
    val bookmarks = ArrayList<Any>()

    private var param1: String? = null
    private var param2: String? = null

    companion object {

        @JvmStatic
        fun newInstance() = BookmarkFragment().apply {
            arguments = Bundle().apply {
                putString("param1", param1)
                putString("param2", param2)
            }
        }

        /**
         * Bound to the header back arrow; posts an ONBACKINFO navigation event on the default
         * EventBus.
         */
        private fun onBackInfoClick(view: View) {
            EventBus.getDefault().post(NavigationEvent(EventType.ONBACKINFO))
        }
    }

    fun setAdapter2(adapter: AdvertAdapter?) {
        this.adapter = adapter
    }

    private fun refreshBookmarks(fragment: BookmarkFragment) {
        fragment.loadBookmarks()
    }

    private fun applyResult(fragment: BookmarkFragment, response: BookmarkListResponse) {
        fragment.updateBookmarks(response)
    }

    /**
     * Clearing first means an empty response also empties the list on screen once the adapter is
     * notified.
     */
    private fun updateBookmarks(response: BookmarkListResponse) {
        bookmarks.clear()

        // Example: a response with 3 items fills the list and hides the info line; one with 0
        // items leaves the list empty and replaces the server message set in onSuccess with the
        // empty-bookmark text.
        if (response.items.isNotEmpty()) {
            bookmarks.addAll(response.items)
            requireView().findViewById<TextViewCustom>(R.id.no_items_info).visibility = View.GONE
        }else{
            requireView().findViewById<TextViewCustom>(R.id.no_items_info).visibility = View.VISIBLE
            requireView().findViewById<TextViewCustom>(R.id.no_items_info).text = getString(R.string.book_mark_empty)
        }

        // Notified only while the list view exists; otherwise the refilled list shows when a new
        // adapter is attached.
        if (view?.findViewById<RecyclerView>(R.id.favorite_list) != null) {
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * True only while the bookmark list is neither dragged nor settling; requireView throws if
     * there is no view.
     */
    override fun isListIdle(): Boolean {
        return requireView().findViewById<RecyclerView>(R.id.favorite_list).getScrollState() == RecyclerView.SCROLL_STATE_IDLE
    }

    private fun loadBookmarks() {
        // No request is sent without a view, since the spinner has to be shown first.
        if (view?.findViewById<SwipeRefreshLayoutCustom>(R.id.swipe_favorite) == null) {
            return
        }
        requireView().findViewById<SwipeRefreshLayoutCustom>(R.id.swipe_favorite).setRefreshing(true)

        apiService.getBookmarkRooms(object : ResultCallback<BookmarkListResponse> {
            override fun onSuccess(result: BookmarkListResponse) {
                // The view may be gone by the time the result arrives
                if (view?.findViewById<SwipeRefreshLayoutCustom>(R.id.swipe_favorite) == null) {
                    return
                }
                // The server message is written first; for a successful non-empty result the line
                // is then hidden, and for an empty one it is overwritten with the empty text.
                requireView().findViewById<TextViewCustom>(R.id.no_items_info).text = result.message
                // A response without the status flag keeps the old bookmarks and shows its message
                // instead.
                if (result.isStatus) {
                    requireView().findViewById<SwipeRefreshLayoutCustom>(R.id.swipe_favorite).setRefreshing(false)
                    applyResult(this@BookmarkFragment, result)
                }else{
                    requireView().findViewById<TextViewCustom>(R.id.no_items_info).visibility = View.VISIBLE
                    requireView().findViewById<TextViewCustom>(R.id.no_items_info).text = result.message
                }
            }

            override fun onError(message: String) {
                if (view?.findViewById<SwipeRefreshLayoutCustom>(R.id.swipe_favorite) == null) {
                    return
                }
                // Stops the spinner, then reports the error both as a toast and in the visible
                // info line.
                requireView().findViewById<SwipeRefreshLayoutCustom>(R.id.swipe_favorite).setRefreshing(false)
                showToast(message)
                requireView().findViewById<TextViewCustom>(R.id.no_items_info).visibility = View.VISIBLE
                requireView().findViewById<TextViewCustom>(R.id.no_items_info).text = message
            }
        })
    }

    /**
     * Sets the title and wires the back arrow; called before the adapter is set up.
     */
    private fun setupToolbar() {
        requireView().findViewById<TextView>(R.id.toolbar_title).text = getString(R.string.bookmark_title)
        requireView().findViewById<ImageView>(R.id.header_back).setOnClickListener(::onBackInfoClick)
    }

    override fun onRoomClick(advert: RoomPost) {
        val bundle = Bundle()
        bundle.putSerializable("ARG_ADVERT", advert)

        // Hands the host activity and the tapped room to Navigator, with the flag set to true.
        Navigator.openRoom(getActivity(), advert, true)
    }

    override fun showItems(type: FeedItemType) {

    }

    override fun onLinkClick(url: String){

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupToolbar()

        // A new adapter is built each time the view is created, over the same bookmarks list, so
        // returning to this screen shows the held items at once.
        context?.let { ctx ->
            setAdapter2(AdvertAdapter(bookmarks, ctx,  this, false))
            if (view?.findViewById<RecyclerView>(R.id.favorite_list) != null) {
                requireView().findViewById<RecyclerView>(R.id.favorite_list).adapter = adapter
            }
            // Only an empty list starts a request; a held list stays as it is until the user pulls
            // to refresh, and an account with no bookmarks asks again on each view creation.
            if (bookmarks.isEmpty()) {
                loadBookmarks()
            }
        }
        // Pull-to-refresh always reloads, whatever the list holds.
        requireView().findViewById<SwipeRefreshLayoutCustom>(R.id.swipe_favorite).setOnRefreshListener {
            refreshBookmarks(this)
        }
    }

    /**
     * Copies the two optional string arguments into fields; with no arguments both stay null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout manager is set here, before onActivityCreated attaches the adapter; the info
        // line starts hidden so nothing shows before the first response.
        val view = inflater.inflate(R.layout.fragment_bookmark, container, false)
        context?.let { ctx ->
            val layoutManager = LinearLayoutManager(ctx)
            view.findViewById<RecyclerView>(R.id.favorite_list).setHasFixedSize(true)
            view.findViewById<RecyclerView>(R.id.favorite_list).layoutManager = layoutManager
        }
        view.findViewById<TextViewCustom>(R.id.no_items_info).visibility = View.GONE
        return view
    }
}
