/*
 * Shows a pull-to-refresh list of articles fetched from the API service, and opens article links
 * in a custom tab. One list, articles, is read directly by a RoomListAdapter. loadArticles shows
 * the spinner and sends the request, and a successful response passes through applyResult to
 * updateArticles, which refills that list and notifies the adapter. onActivityCreated sets up the
 * RecyclerView and runs the first load only when no adapter exists yet, so a recreated view reuses
 * the data already held. Both callbacks check that the view still exists before touching it.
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

import app.adapter.RoomListAdapter
import app.auth.FeedItemType
import app.auth.PostEditorFragment
import app.model.ArticleListResponse
import app.model.RoomPost
import c.c.a.nav.AdvertClickListener
import c.c.a.nav.EventType
import c.c.a.nav.NavigationEvent
import c.c.a.nav.ResultCallback

import com.allatix.rentforroms.R
import com.allatix.rentforroms.customs.SwipeRefreshLayoutCustom
import com.allatix.rentforroms.utils.openCustomTab

import org.greenrobot.eventbus.EventBus

class ArticlesFragment : PostEditorFragment(), AdvertClickListener {

    /**
     * Kept across view recreation; a non-null value tells onActivityCreated that articles were
     * already requested, so the adapter only needs reattaching.
     */
    private var adapter: RoomListAdapter? = null

    /**
     * Handed by reference to the adapter, so it is changed in place and the adapter is then
     * notified.
     */
    val articles = ArrayList<Any>()

    companion object {

        // Called by the swipe listener; it only forwards to the instance load.
        private fun refreshArticles(fragment: ArticlesFragment) {
            fragment.loadArticles()
        }

        private fun applyResult(fragment: ArticlesFragment, response: ArticleListResponse) {
            fragment.updateArticles(response)
        }

        // Bound to the header back arrow; posts an ONBACKHOME navigation event on the default
        // EventBus for whichever subscriber handles it.
        private fun onBackHomeClick(view: View) {
            EventBus.getDefault().post(NavigationEvent(EventType.ONBACKHOME))
        }

        @JvmStatic
        fun newInstance(): ArticlesFragment {
            return ArticlesFragment()
        }
    }

    private fun updateArticles(response: ArticleListResponse) {

        // The list is cleared and refilled, not replaced, because the adapter holds this same
        // instance.
        if (!articles.isEmpty()) {
            articles.clear()
        }

        articles.addAll(response.articles)

        // The adapter is only notified while the list view exists; without a view the data still
        // changes and shows once the adapter is attached again.
        if (view?.findViewById<RecyclerView>(R.id.rooms_list) != null) {
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * True only while the article list is neither dragged nor settling; requireView throws if
     * there is no view.
     */
    override fun isListIdle(): Boolean {
        return requireView().findViewById<RecyclerView>(R.id.rooms_list).getScrollState() == RecyclerView.SCROLL_STATE_IDLE
    }

    private fun loadArticles() {
        // No request is sent without a view, since the spinner has to be shown first.
        if (view?.findViewById<SwipeRefreshLayoutCustom>(R.id.swipe) == null) {
            return
        }
        requireView().findViewById<SwipeRefreshLayoutCustom>(R.id.swipe).setRefreshing(true)

        apiService.getArticles(object : ResultCallback<ArticleListResponse> {
            override fun onSuccess(result: ArticleListResponse) {
                // The view may be gone by the time the result arrives
                if (view?.findViewById<SwipeRefreshLayoutCustom>(R.id.swipe) == null) {
                    return
                }
                // The server message goes into the info line whatever the status.
                requireView().findViewById<TextView>(R.id.filter_info).text = result.message
                // Only a response with its status set replaces the list; otherwise the old
                // articles stay on screen.
                if (result.isStatus) {
                    requireView().findViewById<SwipeRefreshLayoutCustom>(R.id.swipe).setRefreshing(false)
                    applyResult(this@ArticlesFragment, result)
                }else{
                    requireView().findViewById<TextView>(R.id.filter_info).text = result.message
                }
            }

            override fun onError(message: String) {
                if (view?.findViewById<SwipeRefreshLayoutCustom>(R.id.swipe) == null) {
                    return
                }

                // The spinner stops before the error is reported, so the user can pull again.
                requireView().findViewById<SwipeRefreshLayoutCustom>(R.id.swipe).setRefreshing(false)
                showToast(message)
                requireView().findViewById<TextView>(R.id.filter_info).text = message
            }
        })
    }

    override fun onRoomClick(advert: RoomPost) {

    }

    /**
     * The flag joins a query the url already has.
     */
    override fun onLinkClick(url: String) {
        // The page is opened without its own toolbar
        requireContext().openCustomTab(url + (if (url.contains("?")) "&" else "?") + "hidetoolbar=1")
    }

    override fun showItems(type: FeedItemType) {

    }

    /**
     * Runs after onCreateView, so requireView is valid here; the layout manager is set on every
     * call because a newly inflated RecyclerView starts without one.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        context?.let { ctx ->
            val layoutManager = LinearLayoutManager(ctx)
            requireView().findViewById<RecyclerView>(R.id.rooms_list).setHasFixedSize(true)
            requireView().findViewById<RecyclerView>(R.id.rooms_list).layoutManager = layoutManager
            requireView().findViewById<TextView>(R.id.toolbar_title).text = getString(R.string.article_title)
            // An existing adapter means the articles are already loaded or loading, so it is only
            // attached to the new list view and no request is sent.
            if (adapter!=null) {
                if (view?.findViewById<RecyclerView>(R.id.rooms_list) != null) {
                    requireView().findViewById<RecyclerView>(R.id.rooms_list).adapter = adapter
                }
            } else{
                adapter = RoomListAdapter(articles, ctx, this)
                if (view?.findViewById<RecyclerView>(R.id.rooms_list) != null) {
                    requireView().findViewById<RecyclerView>(R.id.rooms_list).adapter = adapter
                }
                // First creation only: the fetch starts after the adapter is attached, so the
                // notify in updateArticles reaches it.
                loadArticles()
            }
        }

        // The back arrow gets a listener but is made invisible, so it takes no taps on this
        // screen.
        requireView().findViewById<ImageView>(R.id.header_back).setOnClickListener(::onBackHomeClick)
        requireView().findViewById<ImageView>(R.id.header_back).setVisibility(View.INVISIBLE)
        // Pull-to-refresh reloads the whole list through the companion helper.
        requireView().findViewById<SwipeRefreshLayoutCustom>(R.id.swipe).setOnRefreshListener {
            refreshArticles(this)
        }
    }

    /**
     * Only inflates the layout; all other view setup waits for onActivityCreated.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_articles, container, false)
}
