/*
 * Shows rental rooms on a map in one of two modes, chosen by the LAT extra: a single given place,
 * where the action button opens directions, or an address search, where the action button opens
 * the filter sheet. searchRooms sends the address and filter fields to the API, and on success
 * displayResults clears the map and starts one GeocodeTask per room. Each task's onPostExecute
 * adds a price-label marker tagged with the room's postId, moves the camera on the first marker,
 * and hides the loader once enough rooms are counted. onPlaceResult stores the filter sheet's
 * values and searches again, and a marker tap finds its room by tag to open a RelatedRentalSheet.
 */
package com.allatix.rentforroms.features

import android.content.Context
import android.location.Geocoder
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView
import app.ViewIds
import app.auth.BaseActivity
import c.c.a.nav.PlaceCallback
import c.c.a.nav.ResultCallback
import app.model.AdvertListResponse
import app.model.RoomPost
import com.airbnb.lottie.LottieAnimationView
import com.allatix.rentforroms.R
import com.allatix.rentforroms.customs.EditTextCustom
import com.allatix.rentforroms.ui.FilterBottomSheet
import com.allatix.rentforroms.ui.RelatedRentalSheet
import com.allatix.rentforroms.utils.RentalUtils
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.maps.android.ui.IconGenerator
import java.util.HashMap
import java.util.Locale

class MapLocationActivity : BaseActivity(), OnMapReadyCallback, GoogleMap.OnMarkerClickListener, PlaceCallback {

    private var map: GoogleMap? = null
    /**
     * A zero lat means no place was passed in; onCreate and the action button test lat alone,
     * while onMapReady needs both lat and lng to be non-zero.
     */
    private var lat: Double = 0.0
    private var lng: Double = 0.0

    private var minPrice: Int = 0
    /**
     * Set by the first marker drawn in a search so that only that marker moves the camera;
     * displayResults resets it.
     */
    private var cameraMoved: Boolean = false
    /**
     * Incremented in doInBackground once per room, whether or not its geocoding yields
     * coordinates, and compared with targetCount after each task finishes.
     */
    private var processedCount: Int = 0
    private var targetCount: Int = 0
    private var roomList: ArrayList<RoomPost> = ArrayList()
    private var directionsAddress: String = ""
    private var searchAddress: String = ""
    private var roomType: String = ""
    /**
     * Defaults used by searchRooms until onPlaceResult overwrites them from the filter sheet.
     */
    private var maxPrice: Int = 20
    private var minArea: Int = 10
    private var maxArea: Int = 100
    // 1 when the filter asks for share rooms only
    private var rentalFilter: Int = 0
    /**
     * Either "price" or "created_at", chosen in onPlaceResult.
     */
    private var orderBy: String = "created_at"
    private var orderDirection: String = ""
    private lateinit var dialogFilter : FilterBottomSheet
    /**
     * Maps each drawn marker's latitude to its longitude for the current search; displayResults
     * clears it.
     */
    private var coordinateCache: HashMap<Double, Double> = HashMap()
    // The geocode tasks of the current search, cancelled when a new one starts
    private val geocodeTasks = ArrayList<GeocodeTask>()

    private fun showFilterDialog() {
        dialogFilter.show(supportFragmentManager, "Filter")
    }

    /**
     * Resets per-search state before starting one geocode task per room, so markers from an
     * earlier search are removed first and its pending tasks add none.
     */
    private fun displayResults(result: AdvertListResponse) {
        // cancel(false) does not interrupt a doInBackground already running, but AsyncTask then
        // calls onCancelled instead of onPostExecute, so no old marker is added.
        geocodeTasks.forEach { it.cancel(false) }
        geocodeTasks.clear()
        roomList = result.adverts
        processedCount = 0
        cameraMoved = false
        // The loader is hidden once three quarters of the rooms have been geocoded
        targetCount = roomList.size * 3 / 4
        coordinateCache.clear()
        map?.clear()
        roomList.forEach {
            // execute runs the tasks one after another on AsyncTask's serial executor, so markers
            // appear in list order.
            geocodeTasks.add(GeocodeTask(applicationContext).apply { execute(it) })
        }
        // No room, no geocode result to hide the loader.
        if (roomList.isEmpty())
            findViewById<LottieAnimationView>(ViewIds.loadingView).visibility = View.GONE
    }

    /**
     * Hides the keyboard, then searches only when an address is set; otherwise it shows a toast
     * and leaves the map unchanged.
     */
    private fun searchRooms() {
        hideKeyboard()
        if (searchAddress.isNotEmpty()) {
            findViewById<LottieAnimationView>(ViewIds.loadingView).visibility = View.VISIBLE
            // The filter fields go under the API's own parameter names as listed. onSuccess hands
            // the whole response to displayResults, and onError hides the loader that was shown
            // just above.
            apiService.searchRooms(
                key = searchAddress,
                orderBy = orderBy,
                orderdirection = orderDirection,
                provinceId = 0,
                districtId = 80,
                ward = minPrice,
                street = maxPrice,
                type = roomType,
                limit = minArea,
                start = maxArea,
                radius = rentalFilter,
                res = object : ResultCallback<AdvertListResponse> {
                    override fun onSuccess(result: AdvertListResponse) {
                        displayResults(result)
                    }
                    override fun onError(message: String) {
                        findViewById<LottieAnimationView>(ViewIds.loadingView).visibility = View.GONE
                        showToast(message)
                    }
                }
            )
        } else {
            showToast(getString(R.string.gokhuvuc))
        }
    }

    /**
     * Does nothing without an address; otherwise it shows the interstitial ad loaded in onCreate
     * before opening the external maps route.
     */
    private fun openDirections() {
        if (directionsAddress.isNotEmpty()) {
            showInterstitialAd()
            RentalUtils.openMaps(directionsAddress, this)
        }
    }

    private fun searchByAddress() {
        if (searchAddress.isNotEmpty()) {
            searchRooms()
            // The place is saved only after the search has been started with a non-empty address.
            preferences.savePlace(null, searchAddress)
        }
    }

    /**
     * Returns true on every path, which consumes the tap so the map skips its default info-window
     * and centering behaviour.
     */
    override fun onMarkerClick(marker: Marker?): Boolean {
        if (marker == null) return true

        val tag = marker.tag
        if (roomList.isEmpty()) return true

        // Only markers tagged with an Int postId can match; the single-place marker from
        // onMapReady has no tag and finds nothing.
        val room = roomList.find { tag is Int && it.postId == tag } ?: return true
        RelatedRentalSheet.newInstance(room).show(supportFragmentManager, "Filter")

        return true
    }

    /**
     * Keeps the map for later marker drawing, starts at a default view with zoom 10, then replaces
     * it with a close, tilted view of the passed place when there is one.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        googleMap.uiSettings.isZoomControlsEnabled = false
        googleMap.setOnMarkerClickListener(this)

        // Default camera position before any result is shown
        val defaultLatLng = LatLng(10.823099, 106.629662)
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(defaultLatLng))
        googleMap.animateCamera(CameraUpdateFactory.zoomTo(10f))

        if (lat != 0.0 && lng != 0.0) {
            val latLng = LatLng(lat, lng)
            googleMap.addMarker(MarkerOptions().position(latLng).title(directionsAddress))
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng))
            val cameraPosition = CameraPosition.Builder()
                .target(latLng)      // Sets the center of the map
                .zoom(15f)            // Sets the zoom
                .bearing(0f)         // Sets the orientation of the camera to north
                .tilt(45f)           // Sets the tilt of the camera to 45 degrees
                .build()
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
        }

        googleMap.uiSettings.isCompassEnabled = false
        googleMap.uiSettings.isMyLocationButtonEnabled = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)

        findViewById<EditTextCustom>(ViewIds.searchInput).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the keyboard's search action is handled; returning true consumes it, and
                // any other action falls through to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    val searchInput = findViewById<EditTextCustom>(ViewIds.searchInput)
                    searchInput?.let {
                        searchAddress = it.text.toString().trim()
                        searchByAddress()
                    }

                    return true
                }
                return false
            }
        })

        val mapFragment = supportFragmentManager.findFragmentById(ViewIds.mapFragment)  as SupportMapFragment
        mapFragment.getMapAsync(this)

        // LNG and ADDRESS are read only when LAT is non-zero.
        lat = intent.getDoubleExtra("LAT", 0.0)

        if (lat != 0.0) {
            lng = intent.getDoubleExtra("LNG", 0.0)
            directionsAddress = intent.getStringExtra("ADDRESS")
            findViewById<EditTextCustom>(ViewIds.searchInput).visibility = View.GONE
            findViewById<FloatingActionButton>(ViewIds.actionButton).setImageResource(R.drawable.ic_directions_black_32dp)
        }
        else {
            // With no LAT, ADDRESS is the search text: it fills the input and starts the first
            // search at once.
            searchAddress = intent.getStringExtra("ADDRESS")
            findViewById<EditTextCustom>(ViewIds.searchInput).setText(searchAddress)
            searchByAddress()
        }

        findViewById<ImageView>(ViewIds.backButton).setOnClickListener { finish() }
        // Created once and reused each time showFilterDialog runs, so it must exist before the
        // action button can be pressed.
        dialogFilter = FilterBottomSheet.newInstance(this)

        findViewById<FloatingActionButton>(ViewIds.actionButton).setOnClickListener {
            // One button, two roles, chosen by the same lat test used when the extras were read.
            if(lat != 0.0)  openDirections()
            else showFilterDialog()
        }
        findViewById<ImageView>(ViewIds.closeButton).setOnClickListener { finish() }
        loadInterstitialAd()
    }

    /**
     * Stores every filter value and searches again. An orderDirection of "created_at" picks date
     * ordering with an empty direction; any other value orders by price in that direction, so
     * "desc" gives orderBy "price" with direction "desc".
     */
    override fun onPlaceResult(
        minPrice: Int,
        maxPrice: Int,
        roomType: String,
        orderDirection: String,
        minArea: Int,
        maxArea: Int,
        rentalFilter: Int
    ) {
        // The minimum price given by the filter is stored in minPrice, which searchRooms sends as
        // the ward argument.
        this.minPrice = minPrice
        this.maxPrice = maxPrice
        this.minArea = minArea
        this.maxArea = maxArea
        this.rentalFilter = rentalFilter
        this.roomType = roomType
        this.orderDirection = orderDirection
        this.orderBy = "price"
        if(orderDirection == "created_at") {
            this.orderBy = "created_at"
            this.orderDirection = ""
        }
        searchRooms()
    }

    /**
     * Inner class so it can reach the map, cache and counters of the activity; each instance
     * handles exactly one RoomPost.
     */
    private inner class GeocodeTask(private val appContext: Context)
        : AsyncTask<RoomPost, Int, RoomPost?>() {
        /**
         * Runs off the main thread, and only params[0] is used because displayResults passes one
         * room per task.
         */
        override fun doInBackground(vararg params: RoomPost): RoomPost? {
            val geocoder = Geocoder(appContext, Locale.getDefault())
            processedCount++
            return RentalUtils.geocodeAddress(geocoder, params[0])
        }

        /**
         * Runs on the main thread. A null room, empty coordinates or a repeated latitude draw
         * nothing, yet each still reaches the loader check at the end.
         */
        override fun onPostExecute(room: RoomPost?) {
            room?.let {
                map?.apply {
                    if (it.latitude.isNotEmpty() && it.longitude.isNotEmpty()) {
                        // A later room whose latitude is already cached gets no marker; the loader
                        // check below still runs.
                        if (coordinateCache.containsKey(it.latitude.toDouble())) {
                            Log.d("Same Lat Lng : ", it.address)
                            return@apply
                        } else {
                            coordinateCache[it.latitude.toDouble()] = it.longitude.toDouble()
                            val roomLatLng = LatLng(it.latitude.toDouble(), it.longitude.toDouble())
                            val markerOptions = MarkerOptions().position(roomLatLng)
                            // Renders the room's formatted price as text in a bitmap, which
                            // becomes the marker icon.
                            val iconFactory = IconGenerator(this@MapLocationActivity.applicationContext)

                            iconFactory.setStyle(R.style.iconGenText)
                            markerOptions.icon(
                                BitmapDescriptorFactory.fromBitmap(
                                    iconFactory.makeIcon(
                                        it.formatPrice()
                                    )
                                )
                            )

                            val marker = addMarker(markerOptions)
                            // onMarkerClick matches this tag against postId to find the tapped
                            // room.
                            marker.tag = it.postId

                            if (!cameraMoved) {
                                moveCamera(CameraUpdateFactory.newLatLng(roomLatLng))
                                animateCamera(CameraUpdateFactory.zoomTo(13f))
                                cameraMoved = true
                            }
                        }
                    }
                }
            }
            // Checked after every task, so the loader hides once processedCount reaches the
            // three-quarter mark set in displayResults.
            if(processedCount >= targetCount)
                findViewById<LottieAnimationView>(ViewIds.loadingView).visibility = View.GONE
        }
    }
}
