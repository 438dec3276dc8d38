/*
 * Searches room adverts by place text and filter values, showing suggestions, results and paging
 * in one RecyclerView. The shared items list holds PageHeader rows and saved place history until a
 * search is shown, then the adverts of each response, plus the string "Load More" after a full
 * page. The place list, search key, city sheet, filter sheet, an address or onNearbyClick each set
 * query and call loadRooms; its response reaches addResults through the companion helpers.
 * ignoreTextChange stops text set from code being treated as typing, and canLoadMore blocks
 * refresh and paging while a request is outstanding.
 */
package com.allatix.rentforroms.fragments

import android.content.Context
import android.location.Address
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ViewIds
import c.c.a.nav.ViewCallback
import c.c.a.nav.EndlessScrollListener
import c.c.a.nav.PlaceCallback
import c.c.a.nav.StringCallback
import c.c.a.nav.ResultCallback
import app.adapter.PlaceAdapter
import app.auth.BaseActivity
import app.auth.PostEditorFragment
import app.model.AdvertListResponse
import app.model.PageHeader
import app.model.RoomPost
import com.allatix.rentforroms.R
import com.allatix.rentforroms.customs.EditTextCustom
import com.allatix.rentforroms.customs.SwipeRefreshLayoutCustom
import com.allatix.rentforroms.customs.TextViewCustom
import com.allatix.rentforroms.ui.AddressSelectionListener
import com.allatix.rentforroms.ui.FilterBottomSheet
import com.allatix.rentforroms.ui.CityPickerSheet
import com.allatix.rentforroms.utils.Navigator
import com.google.android.material.floatingactionbutton.FloatingActionButton

class SearchFragment : PostEditorFragment(), ViewCallback, PlaceCallback,
    AddressSelectionListener {
    /**
     * Rebuilt over the same items list in every onCreateView that has a context; each change to
     * items is followed by a notify call on it.
     */
    private var adapter: PlaceAdapter? = null

    private var query = ""
    /**
     * Zero-based page index; loadRooms passes page * 30 to searchRooms, so page 2 sends 60, and
     * addResults treats page 0 as a fresh list.
     */
    private var page = 0
    /**
     * Raised just before code sets the search box text; the next onTextChanged lowers it instead
     * of calling updateSuggestions, so that change does not wipe results and filters.
     */
    private var ignoreTextChange = false
    /**
     * Set true only after a response or a failure; loadRooms and empty text set it false, and
     * refresh and paging do nothing while it is false.
     */
    private var canLoadMore =false

    private var filterDialog :FilterBottomSheet? = null
    /**
     * Built on the first showLocationDialog and reused, so it keeps the saved address read at that
     * first opening.
     */
    private var locationDialog: CityPickerSheet? = null

    /**
     * Filter values sent with every searchRooms call; onPlaceResult replaces them together and
     * resetFilters puts them back.
     */
    private var roomType = ""
    private var minPrice = 0
    private var maxPrice = 20
    private var minArea = 10
    private var maxArea = 100
    private var rentalFilter=0
    /**
     * Either "created_at" or "price": onPlaceResult chooses price unless the sheet's direction is
     * "created_at", which also empties orderDirection.
     */
    private var orderBy = "created_at"
    private var orderDirection = ""

    /**
     * Backs the adapter: PageHeader rows and saved history for suggestions, adverts for results,
     * and the "Load More" marker that PaginationScrollListener looks for.
     */
    private val items = ArrayList<Any>()
    /**
     * Last text applied through applySearchText; onNearbyClick repeats that search, or registers
     * with the activity while it is still empty.
     */
    private var lastQuery = ""
    /**
     * One listener for the fragment's life; it is attached to each new RecyclerView and reset when
     * empty text rebuilds the suggestions and on pull-to-refresh.
     */
    private var scrollListener = PaginationScrollListener()

    /**
     * A nested, not inner, class, so it goes through the companion helpers for the fragment's
     * private state; every text change first hides the empty-results label.
     */
    private class SearchTextWatcher internal constructor(private val view: View, private val f: SearchFragment) :
        TextWatcher {
        override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
            view.findViewById<TextViewCustom>(ViewIds.textEmpty).visibility = View.GONE
            // One callback is skipped per raised flag: applySearchText sets the text, this branch
            // lowers the flag, and the search it started goes on without updateSuggestions.
            if (isIgnoringText(f)) {
                setIgnoreTextChange(f, false)
            } else {
                onQueryChanged(f, sequence.toString().trim())
            }
        }

        override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun afterTextChanged(editable: Editable?) {}
    }

    /**
     * Showing needs an attached activity for its fragment manager; hiding dismisses whichever
     * sheet filterDialog holds at that moment.
     */
    private fun toggleFilter(show: Boolean) {
        if (show) {
            val fa = activity
            if (fa != null)
                filterDialog?.show(fa.supportFragmentManager, "Filter")
        } else{
            filterDialog?.dismiss()
        }

    }
    /**
     * Each load-more request advances page by one; canLoadMore stays false while a request is in
     * flight, so scroll events during a load do not skip pages, and only a full page, which ends
     * in the "Load More" row, asks for the next.
     */
    private inner class PaginationScrollListener : EndlessScrollListener() {
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            // Uses the fragment's own page counter, not the page argument EndlessScrollListener
            // passes in.
            if (canLoadMore(this@SearchFragment) && items.contains("Load More")) {
                setPage(this@SearchFragment, getPage(this@SearchFragment) + 1)
                reloadRooms(this@SearchFragment, false)
            }
        }
    }

    /**
     * Only empty text changes the list: paging stops, and the list is rebuilt as two PageHeader
     * rows followed by saved history, with the filters back at their defaults. Any other text only
     * hides the filter button until addResults shows it again.
     */
    private fun updateSuggestions(query: String) {
        if(view?.findViewById<ImageView>(ViewIds.imageClear)==null){
            return
        }
        if (query == null || query.length == 0) {
            canLoadMore = false
            page = 0
            // Reset so the scroll listener starts its own count again for the new list.
            scrollListener.reset()

            items.clear()

            var pageHeader = PageHeader()
            pageHeader.header = getString(R.string.timquanhday)
            items.add(pageHeader)

            pageHeader = PageHeader()
            pageHeader.header = getString(R.string.lichsutimkiem)
            items.add(pageHeader)

            val history = preferences.getPlaceHistory()
            if (history != null)
                items.addAll(history)

            adapter?.notifyDataSetChanged()

            // Also sets page to 0 and builds a new filterDialog.
            resetFilters();
        }
        setFabVisible(false)
    }

    override fun onRoomClick(advert: RoomPost) {
        Navigator.openRoom(activity, advert, true)
    }

    /**
     * The field initialisers' defaults again.
     */
    private fun resetFilters(){
        roomType = ""
        rentalFilter = 0
        minPrice = 0
        maxPrice = 20
        minArea = 10
        maxArea = 100
        orderBy = "created_at"
        orderDirection = ""
        page = 0
        filterDialog=FilterBottomSheet.newInstance(this)
    }

    /**
     * Without any text from applySearchText, the fragment registers itself as the BaseActivity's
     * locationListener; otherwise the last applied text is searched again from page 0.
     */
    override fun onNearbyClick() {
        if (lastQuery == "")
            registerWithActivity()
        else
            applySearchText(lastQuery)
    }

    override fun onPlaceClick(place: PageHeader?) {
        Log.d("Hello ",place!!.description)
        if(view?.findViewById<EditTextCustom>(ViewIds.editSearch)==null){
            return
        }
        // Unlike applySearchText, this leaves lastQuery as it was and saves the place object, not
        // just its text.
        preferences.savePlace(place)
        ignoreTextChange = true
        requireView().findViewById<EditTextCustom>(ViewIds.editSearch).setText(place.description)
        requireView().findViewById<EditTextCustom>(ViewIds.editSearch).setSelection(place.description.length)
        query = place.description
        loadRooms()
    }

    private fun showLocationDialog(){
        // Read on every call but used only when the sheet is first built.
        var address = preferences.getSavedAddress()
        var fa=activity
        if(fa!=null) {
            if (locationDialog!=null)
                locationDialog!!.show( fa.supportFragmentManager,"")
            else {
                locationDialog = CityPickerSheet.newInstance(address, object : StringCallback {
                    override fun onStringResult(query: String) {
                        // The picked text goes through applySearchText, so it also becomes
                        // lastQuery and is saved to history.
                        applySearchText(query)
                    }
                })
                locationDialog?.show(fa.supportFragmentManager, "")
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setFabVisible(false)
        // Items left from an earlier view mean this instance is coming back: the list is
        // reattached, not rebuilt, the flag is raised to skip the next text callback, and the
        // filter button shows only if a query is set. Empty items mean a first start, so the
        // suggestions are built.
        if (adapter != null && !items.isEmpty()) {
            ignoreTextChange = true
            if(view?.findViewById<RecyclerView>(ViewIds.recyclerResults)!=null) {
                requireView().findViewById<RecyclerView>(ViewIds.recyclerResults).adapter = adapter
                if (query.length > 0)
                    setFabVisible(true)
            }
        } else
            updateSuggestions("")

        // Pull-to-refresh reruns the current search from page 0 only when no request is
        // outstanding; on the suggestion list canLoadMore is false, so pulling only stops the
        // spinner.
        requireView().findViewById<SwipeRefreshLayoutCustom>(ViewIds.swipeRefresh).setOnRefreshListener {
            if(canLoadMore) {
                scrollListener.reset()
                loadRooms()
            }
            else
                if(view?.findViewById<SwipeRefreshLayoutCustom>(ViewIds.swipeRefresh)!=null)
                 requireView().findViewById<SwipeRefreshLayoutCustom>(ViewIds.swipeRefresh).isRefreshing = false
        }

        requireView().findViewById<EditTextCustom>(ViewIds.editSearch).setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(view: TextView?, actionId: Int, keyEvent: KeyEvent?): Boolean {
                    // Only the search action is handled and consumed with true; other actions
                    // return false so the editor handles them.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                        val searchEditText = this@SearchFragment.view?.findViewById<EditText>(ViewIds.editSearch)
                        if (searchEditText != null) {
                            var query = searchEditText.findViewById<EditTextCustom>(ViewIds.editSearch).text.toString()
                            // The text is already in the box, so no flag is needed; blank text is
                            // stored as the query but saves nothing and starts no search.
                            setQuery(this@SearchFragment, query.trim())

                            if (getQuery(this@SearchFragment).length > 0) {
                                preferences.savePlace(null, getQuery(this@SearchFragment))
                                loadRooms()
                            }
                        }
                        return true
                    }
                    return false
                }
            })
        // Each new view gets a fresh filter sheet in place of any earlier one.
        filterDialog=FilterBottomSheet.newInstance(this)

        requireView().findViewById<ImageView>(ViewIds.imageLocation).setOnClickListener({v->
            showLocationDialog()
        });

        requireView().findViewById<FloatingActionButton>(ViewIds.fabMap).setOnClickListener(View.OnClickListener {
            var place = requireView().findViewById<EditTextCustom>(ViewIds.editSearch).text.toString().trim()
            Navigator.openMapLocation(requireActivity(), 0.0, 0.0, place)
        });
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_search, container, false)
        // Without a context, no layout manager, scroll listener or adapter is set on the list.
        val context: Context? = getContext()
        if (context != null) {
            val layoutManager = LinearLayoutManager(context)
            v.findViewById<RecyclerView>(ViewIds.recyclerResults).setHasFixedSize(true)
            v.findViewById<RecyclerView>(ViewIds.recyclerResults).setLayoutManager(layoutManager)
            scrollListener.setLayoutManager(layoutManager)
            v.findViewById<RecyclerView>(ViewIds.recyclerResults).addOnScrollListener(scrollListener)
            adapter = PlaceAdapter(items, context, this)
            v.findViewById<RecyclerView>(ViewIds.recyclerResults).setAdapter(adapter)
        }
        v.findViewById<EditTextCustom>(ViewIds.editSearch).addTextChangedListener(SearchTextWatcher(v, this))
        // Clearing does not raise ignoreTextChange, so the watcher passes empty text to
        // updateSuggestions, which resets the list, paging and filters.
        v.findViewById<ImageView>(ViewIds.imageClear).setOnClickListener(View.OnClickListener { v.findViewById<EditTextCustom>(ViewIds.editSearch).setText("") })
        v.findViewById<TextViewCustom>(ViewIds.textEmpty).visibility = View.GONE
        // INVISIBLE keeps the layout's space, unlike GONE.
        v.findViewById<RelativeLayout>(ViewIds.hiddenLayout).visibility= View.INVISIBLE

        v.findViewById<FloatingActionButton>(ViewIds.fabFilter).setOnClickListener({ vv ->
            toggleFilter(true)
        })

        return v
    }

    override fun onPlaceResult(
        minPrice: Int,
        maxPrice: Int,
        roomType: String,
        orderDirection: String,
        minArea: Int,
        maxArea: Int,
        rentalFilter: Int
    ) {
        this.minPrice=minPrice
        this.maxPrice= maxPrice
        this.minArea=minArea
        this.maxArea=maxArea
        this.roomType=roomType
        this.orderDirection=orderDirection
        orderBy="price"
        this.rentalFilter=rentalFilter

        // "created_at" is not a direction: it switches ordering back to creation time with an
        // empty direction, and any other value orders by price in that direction; the search then
        // restarts at page 0.
        if(orderDirection=="created_at") {
            orderBy = "created_at"
            this.orderDirection=""
        }
        loadRooms()
    }

    override fun onAddressSelected(address: Address?) {
        if(address!=null) {
            // The first address line becomes both the box text and the query.
            var newAddress = address.getAddressLine(0)
            applySearchText(newAddress)
        }
    }

    private fun registerWithActivity() {
        // Only a BaseActivity gets the listener; with any other host nothing is registered.
        val currentActivity = activity
        if (currentActivity is BaseActivity) {
            currentActivity.locationListener = this
        }
    }

    /**
     * canLoadMore is cleared before the view check, so if the view is gone, paging stays disabled
     * until a later load answers. Only paging passes showRefresh false; any other load is a new
     * search and starts from the first page.
     */
    private fun loadRooms(showRefresh: Boolean = true) {
        canLoadMore=false
        if (showRefresh) page = 0
        hideKeyboard()
        if(view?.findViewById<SwipeRefreshLayoutCustom>(ViewIds.swipeRefresh)==null) {
            return
        }
        // The spinner shows only for a new search, not when a page is appended.
        requireView().findViewById<SwipeRefreshLayoutCustom>(ViewIds.swipeRefresh).isRefreshing = showRefresh
        // With an empty query no request goes out and canLoadMore stays false, so refresh and
        // paging stay off until a later search.
        if (query.length > 0) {
            // Pages are 30 adverts: the fourth argument grows by 30 per page (page 1 passes 30),
            // and addResults uses the same 30 for its full-page test.
            apiService.searchRooms(query, orderBy, orderDirection, page * 30, 30, minPrice, maxPrice, roomType,  minArea, maxArea,rentalFilter,
                object : ResultCallback<AdvertListResponse> {
                    override fun onError(errorMessage: String) {
                        // A reply that arrives after the view is gone is dropped; after onSuccess
                        // this leaves canLoadMore false.
                        if(view?.findViewById<SwipeRefreshLayoutCustom>(ViewIds.swipeRefresh)==null) {
                            return
                        }
                        requireView().findViewById<SwipeRefreshLayoutCustom>(ViewIds.swipeRefresh).isRefreshing = false
                        // A failed load leaves pull-to-refresh able to try again.
                        canLoadMore = true
                        showToast(errorMessage)
                    }
                    override fun onSuccess(result: AdvertListResponse) {
                        if(view?.findViewById<SwipeRefreshLayoutCustom>(ViewIds.swipeRefresh)==null) {
                            return
                        }
                        requireView().findViewById<SwipeRefreshLayoutCustom>(ViewIds.swipeRefresh).isRefreshing = false
                        onResultsLoaded(this@SearchFragment, result)
                    }
                })
        }
    }

    private fun applySearchText(text: String) {
        if(view?.findViewById<EditTextCustom>(ViewIds.editSearch)==null){
            return
        }
        // Raised before setText so the watcher skips this change and the results are not replaced
        // by suggestions.
        ignoreTextChange = true
        requireView().findViewById<EditTextCustom>(ViewIds.editSearch).setText(text)
        requireView().findViewById<EditTextCustom>(ViewIds.editSearch).setSelection(text.length)
        query = text
        // Only this path records lastQuery, which onNearbyClick repeats.
        lastQuery = query
        preferences.savePlace(null, query)
        loadRooms()
    }

    private fun addResults(result: AdvertListResponse?) {
        // oldSize tells the adapter how many rows the page-0 clear removed.
        val oldSize = items.size
        //if the result is for a newly-entered query, start from scratch
        //(otherwise just append the new page)
        if (page == 0) {
            items.clear()
            adapter?.clearAdViews()
            adapter?.notifyItemRangeRemoved(0, oldSize)
        }

        // The page-0 clear runs even without a view; adding rows needs the RecyclerView.
        if(view?.findViewById<RecyclerView>(ViewIds.recyclerResults)!=null) {
            if (items.isEmpty()) {
                items.addAll(result!!.adverts)

                // A page of 30 or more may have a successor, so it gets the marker: 30 adverts
                // give 31 rows, while 29 give 29 rows and paging stops.
                if (result!!.adverts.size >= 30) {
                    items.add("Load More")
                }

                adapter?.loadAds()
                adapter?.notifyDataSetChanged()
            } else {

                // A later page removes the last row, the "Load More" marker, before appending: only
                // a full page ends in one, only it lets the list page on, and a new search starts
                // again from page 0.
                val position = items.size - 1
                items.removeAt(position)
                adapter?.notifyItemRemoved(items.size)
                adapter?.addItems(result!!.adverts)
            }
        }

        // The empty label shows only when the list has no rows at all, e.g. a page-0 response with
        // no adverts.
        if(items.isEmpty()) {
            requireView().findViewById<TextViewCustom>(ViewIds.textEmpty).visibility = View.VISIBLE
        }else
            requireView().findViewById<TextViewCustom>(ViewIds.textEmpty).visibility = View.GONE


        // Reached after every applied response: the filter button shows and refresh and paging can
        // run again.
        setFabVisible(true)
        canLoadMore=true
    }

    /**
     * Needs a live view: requireView throws IllegalStateException when there is none.
     */
    private  fun setFabVisible(visible:Boolean){
        if(visible) {
            requireView().findViewById<FloatingActionButton>(ViewIds.fabFilter).visibility= View.VISIBLE
        }else{
            requireView().findViewById<FloatingActionButton>(ViewIds.fabFilter).visibility = View.GONE
        }
    }

    /**
     * Static helpers that let SearchTextWatcher, which holds the fragment but is not inner, read
     * and change its private state; PaginationScrollListener and the editor callback also use
     * them.
     */
    companion object {
        /**
         * The arguments bundle is empty; all state starts from the field initialisers.
         */
        fun newInstance(): SearchFragment {
            val f = SearchFragment()
            val args = Bundle()
            f.arguments = args
            return f
        }

        private fun onQueryChanged(f: SearchFragment, query: String) {
            f.updateSuggestions(query)
        }

        private fun getQuery(f: SearchFragment): String {
            return f.query
        }

        private fun getPage(f: SearchFragment): Int {
            return f.page
        }

        private fun isIgnoringText(f: SearchFragment): Boolean {
            return f.ignoreTextChange
        }

        private fun canLoadMore(f: SearchFragment): Boolean {
            return f.canLoadMore
        }

        private fun reloadRooms(f: SearchFragment, showRefresh: Boolean) {
            f.loadRooms(showRefresh)
        }

        private fun onResultsLoaded(f: SearchFragment, results: AdvertListResponse) {
            f.addResults(results)
        }

        private fun setPage(f: SearchFragment, page: Int) {
            f.page = page
        }

        /**
         * A null query throws here because of the !!.
         */
        private fun setQuery(f: SearchFragment, query: String?) {
            f.query = query!!
        }

        private fun setIgnoreTextChange(f: SearchFragment, ignoreTextChange: Boolean) {
            f.ignoreTextChange = ignoreTextChange
        }
    }
}
