package c.c.a.nav

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

/**
 * Calls onLoadMore once per page when the last visible item comes within visibleThreshold of the
 * end. loading stays true until the item count grows, so repeated scroll events don't request the
 * same page twice.
 */
abstract class EndlessScrollListener : RecyclerView.OnScrollListener() {
    // The current offset index of data you have loaded
    private var currentPage = 0
    // The total number of items in the dataset after the last load
    private var previousTotal = 0
    // True if we are still waiting for the last set of data to load.
    private var loading: Boolean = true
    // Start page in case of non 0 based page indexing offset
    private var startingPage: Int = 0
    // The minimum amount of items to have below your current scroll position before loading more.
    private var visibleThreshold = 5
    private var layoutManager: RecyclerView.LayoutManager? = null

    /**
     * Returns the largest position across the spans; an empty array gives 0.
     */
    fun getLastVisibleItem(lastVisibleItemPositions: IntArray): Int {
        var maxSize = 0
        for (i in lastVisibleItemPositions.indices) {
            when {
                i == 0 -> maxSize = lastVisibleItemPositions[i]
                lastVisibleItemPositions[i] > maxSize -> maxSize = lastVisibleItemPositions[i]
            }
        }
        return maxSize
    }

    fun reset() {
        currentPage = startingPage
        previousTotal = 0
        loading = true
    }

    /**
     * Until this is set, both counts are 0 and no load fires.
     */
    fun setLayoutManager(layoutManager: LinearLayoutManager) {
        this.layoutManager = layoutManager
    }

    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        val totalItemCount: Int = layoutManager?.itemCount ?: 0
        val lastVisibleItemPosition: Int = when (val lm = layoutManager) {
            is StaggeredGridLayoutManager -> getLastVisibleItem(lm.findLastVisibleItemPositions(null))
            is GridLayoutManager -> lm.findLastVisibleItemPosition()
            is LinearLayoutManager -> lm.findLastVisibleItemPosition()
            else -> 0
        }

        // If the total item count dropped, assume the
        // list is invalidated and should be reset back to initial state
        if (totalItemCount < previousTotal) {
            currentPage = startingPage
            previousTotal = totalItemCount
            // An empty list keeps waiting, so the first non-empty result is counted before more is
            // requested.
            if (totalItemCount == 0) {
                loading = true
            }
        }

        // If it’s still loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the previous total
        if (loading && totalItemCount > previousTotal) {
            loading = false
            previousTotal = totalItemCount
        }

        // If it isn’t currently loading, we check to see if we have hit
        // the threshold and need to reload more data.
        if (!loading && lastVisibleItemPosition + visibleThreshold > totalItemCount) {
            currentPage++

            onLoadMore(currentPage, totalItemCount, view)

            loading = true
        }

    }

    // Defines the process for actually loading more data based on page
    abstract fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView)

}
