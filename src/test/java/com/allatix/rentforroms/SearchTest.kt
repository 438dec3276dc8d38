/*
 * Drives the search screen and the map screen through Robolectric against a RentalStandInServer,
 * covering the filter and city sheets, nearby search and its permission flow. Each test points
 * RentalStandInServer.BASE_URL_PROPERTY at a server: own by default, kimMa for paging and map
 * tests, or a stopped one for failures. It then builds HomeActivity or MapLocationActivity through
 * controllers that tearDown later takes down. Results are read by binding adapter rows directly,
 * after idle() runs queued main-looper work and waitUntil conditions hold. FakeMap supplies a
 * mocked GoogleMap that records markers and clear() calls for the map tests to check.
 */
package com.allatix.rentforroms

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.model.LocationResponse
import app.model.PageHeader
import app.model.RoomPost
import com.allatix.rentforroms.features.HomeActivity
import com.allatix.rentforroms.features.MapLocationActivity
import com.allatix.rentforroms.features.RoomActivity
import com.allatix.rentforroms.fragments.SearchFragment
import com.allatix.rentforroms.ui.CityPickerSheet
import com.allatix.rentforroms.ui.FilterBottomSheet
import com.allatix.rentforroms.ui.LocationPermissionDialog
import com.allatix.rentforroms.ui.RelatedRentalSheet
import com.allatix.rentforroms.utils.AppPreferences
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.Tasks
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import standin.server.RentalStandInServer
import java.net.URL
import java.time.Duration

/** Search, current location and its permission dialog, the map. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlaceGeocoder::class])
class SearchTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Tests both seed this store (provinces) and read it back (place history), so it is built on
     * the same application the activities use.
     */
    private val preferences = AppPreferences().init(app)
    /**
     * Every controller built here lands in this list so tearDown can pause, stop and destroy it,
     * including ones recreated or failed mid-setup.
     */
    private val controllers = ArrayList<ActivityController<*>>()
    /**
     * Its shadow decides whether location is enabled and which GPS fix is the last known one.
     */
    private val locationManager = app.getSystemService(LocationManager::class.java)

    /**
     * Both servers start lazily on first use and are then reused by every test of the class.
     */
    companion object {
        /** A stand-in of its own holding just the seed, so other classes' rooms don't mix in. */
        private val own: RentalStandInServer by lazy { RentalStandInServer.start() }

        /** A stand-in of its own with 31 more rooms on Kim Mã, without coordinates: results page, the map geocodes. */
        private val kimMa: RentalStandInServer by lazy {
            // Registers one account for its token, then posts 31 adverts: one more than a 30-row
            // page, so paging yields a second page of exactly one room. Prices run from 2100000 (i
            // = 1) to 5100000 (i = 31).
            val server = RentalStandInServer.start()
            // asString throws if the registration answer has no "token" field, so a failed
            // registration stops the class setup here.
            val token = post(server, "register", "", "email" to "km@x.vn", "password" to "pw123456",
                "password_confirmation" to "pw123456")["token"].asString
            for (i in 1..31) post(server, "adverts", token, "title" to "Phòng Kim Mã $i", "price" to "${2000000 + i * 100000}",
                "size" to "25", "address" to "số $i Kim Mã", "province_id" to "1", "district_id" to "101")
            server
        }

        // Form-encodes the pairs, posts them to baseUrl + "api/" + path with the token header
        // (empty for registration) and parses the body as a JsonObject.
        private fun post(server: RentalStandInServer, path: String, token: String, vararg form: Pair<String, String>): JsonObject {
            val body = FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build()
            val request = Request.Builder().url(server.baseUrl + "api/" + path).header("authentication-token", token).post(body).build()
            // use closes the response after reading; a response without a body throws at the !!.
            return OkHttpClient().newCall(request).execute().use { Gson().fromJson(it.body()!!.string(), JsonObject::class.java) }
        }
    }

    @Before
    fun setUp() {
        // Every test starts on the shared own server; tests needing another one set the property
        // again before building their activity.
        System.setProperty(RentalStandInServer.BASE_URL_PROPERTY, own.baseUrl)
        // Tests assign PlaceGeocoder.here and PlaceGeocoder.places, so each test starts from the
        // reset state rather than the previous test's addresses.
        PlaceGeocoder.reset()
        preferences.hideTerms()
    }

    @After
    fun tearDown() {
        // runCatching lets one controller failing to pause, stop or destroy (for example one
        // already torn down) leave the others still torn down.
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        System.setProperty(RentalStandInServer.BASE_URL_PROPERTY, startServer().baseUrl)
    }

    /**
     * Runs only what is queued on the paused main looper right now; work on background threads
     * needs waitUntil instead.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The controller is registered before setup(), so one whose setup throws is still cleaned up
     * in tearDown.
     */
    private fun <C : Activity> start(controller: ActivityController<C>): C = controller.also { controllers.add(it) }.setup().get()

    /**
     * Switches HomeActivity to the search tab; single() throws if there is no SearchFragment, or
     * more than one, once the transaction has run.
     */
    private fun searchPage(): SearchFragment {
        val home = start(Robolectric.buildActivity(HomeActivity::class.java))
        home.findViewById<BottomNavigationView>(R.id.bottomNavigation)!!.selectedItemId = R.id.navSearch
        // The tab switch commits its fragment transaction on the main looper, so it must be idled
        // before the fragment can be found.
        idle()
        return home.supportFragmentManager.fragments.filterIsInstance<SearchFragment>().single()
    }

    private fun SearchFragment.v(id: Int) = requireView().findViewById<View>(id)!!
    private fun SearchFragment.list() = requireView().findViewById<RecyclerView>(R.id.recyclerResults)!!
    private fun SearchFragment.edit() = requireView().findViewById<EditText>(R.id.editSearch)!!
    /**
     * Binds every adapter position, not only rows on screen, so off-screen results count too.
     */
    private fun SearchFragment.items() = (0 until list().adapter!!.itemCount).map { row(it) }
    /**
     * Rows without an lbTitle view (ads, "Load More", suggestions) drop out here.
     */
    private fun SearchFragment.rooms() = items().mapNotNull { it.findViewById<TextView>(R.id.lbTitle)?.text?.toString() }
    /**
     * A row without tvLabel yields the string "null", since toString() is called on the null text.
     */
    private fun SearchFragment.suggestions() = items().map { it.findViewById<TextView>(R.id.tvLabel)?.text.toString() }

    /** The row at a position, bound as the list would bind it. */
    private fun SearchFragment.row(position: Int): View {
        // The cast lets createViewHolder and bindViewHolder take the adapter's own holder type.
        @Suppress("UNCHECKED_CAST") val a = list().adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // A fresh holder each call; clicks on its itemView reach whatever listeners the adapter
        // set while binding.
        return a.createViewHolder(list(), a.getItemViewType(position)).also { a.bindViewHolder(it, position) }.itemView
    }

    private fun SearchFragment.search(query: String) {
        edit().setText(query)
        // Fires the keyboard's search action just as the IME would, then waits for the
        // pull-to-refresh spinner to stop.
        edit().onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil { !(v(R.id.swipeRefresh) as SwipeRefreshLayout).isRefreshing }
    }

    @Test
    fun queryListsRoomsKeepsPlaceHistoryAndOpensRoom() {
        val page = searchPage()
        // Before any search the list holds only the two fixed suggestion rows, and the filter
        // button stays hidden until results exist.
        assertEquals(listOf("Tìm quanh đây", "Lịch sử tìm kiếm"), page.suggestions())
        assertEquals(View.GONE, page.v(R.id.fabFilter).visibility)

        page.search("Cầu Giấy")
        assertEquals(listOf("Phòng trọ khép kín gần Đại học Quốc gia"), page.rooms())
        assertEquals(View.VISIBLE, page.v(R.id.fabFilter).visibility)
        page.search("Vũng Tàu")
        // No seeded room matches Vũng Tàu, so the empty text shows.
        assertEquals(View.VISIBLE, page.v(R.id.textEmpty).visibility)

        // Clearing the query shows the places searched, newest first; one of them searches again.
        page.v(R.id.imageClear).performClick()
        // Positions 0 and 1 are the fixed rows, so the history starts at position 2, newest first.
        assertEquals(listOf("Tìm quanh đây", "Lịch sử tìm kiếm", "Vũng Tàu", "Cầu Giấy"), page.suggestions())
        // Position 3 is "Cầu Giấy", the older of the two searches.
        page.row(3).performClick()
        waitUntil { page.rooms().isNotEmpty() }
        assertEquals("Cầu Giấy", page.edit().text.toString())
        // Repeating an older search neither moves it to the front nor adds a second entry.
        assertEquals(listOf("Vũng Tàu", "Cầu Giấy"), preferences.getPlaceHistory().map(PageHeader::description))

        // After the search, row 0 is the room itself; its click starts RoomActivity with the
        // RoomPost under "ARG_ADVERT".
        page.row(0).performClick()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(RoomActivity::class.java.name, next.component!!.className)
        assertEquals("Phòng trọ khép kín gần Đại học Quốc gia", (next.getSerializableExtra("ARG_ADVERT") as RoomPost).title)
    }

    @Test
    fun cityDialogSearchesPickedDistrictAndRepeatsIt() {
        // The city sheet reads its province and district lists from preferences, so the server's
        // provinces are stored before the page is built.
        preferences.saveAddress(Gson().fromJson(URL(own.baseUrl + "api/provinces").readText(), LocationResponse::class.java))
        val page = searchPage()
        page.v(R.id.imageLocation).performClick()
        idle()
        val sheet = page.requireActivity().supportFragmentManager.fragments.filterIsInstance<CityPickerSheet>().single().requireView()

        sheet.findViewById<View>(R.id.submitButton)!!.performClick()
        // Submitting with nothing picked gives a toast and no search.
        assertEquals("Hãy chọn tỉnh/thành phố", ShadowToast.getTextOfLatestToast())

        val picker = sheet.findViewById<NumberPicker>(R.id.numberPicker)!!
        sheet.findViewById<View>(R.id.cityLabel)!!.performClick()
        assertEquals(listOf("Hà Nội", "Hồ Chí Minh", "Đà Nẵng"), picker.displayedValues.toList())
        // Setting value in code does not call the picker's listener, so the test calls it itself.
        // Index 1 is "Hồ Chí Minh" in the list just checked.
        picker.value = 1
        shadowOf(picker).onValueChangeListener.onValueChange(picker, 0, 1)
        sheet.findViewById<View>(R.id.districtLabel)!!.performClick()
        assertEquals(listOf("Quận 1", "Quận 3", "Bình Thạnh"), picker.displayedValues.toList())
        // Index 1 of the Hồ Chí Minh districts is "Quận 3".
        picker.value = 1
        shadowOf(picker).onValueChangeListener.onValueChange(picker, 0, 1)
        sheet.findViewById<View>(R.id.submitButton)!!.performClick()

        assertEquals("Quận 3, Hồ Chí Minh", page.edit().text.toString())
        waitUntil { page.rooms().isNotEmpty() }
        val rooms = page.rooms()
        // Rooms elsewhere in the city (the Quận 1 flat) are allowed, but none mentioning Hải Châu
        // or Tây Sơn.
        assertTrue(rooms.contains("Căn hộ chung cư 2 phòng ngủ Quận 1") && rooms.none { it.contains("Hải Châu") || it.contains("Tây Sơn") })

        // "Tìm quanh đây" after a place was picked repeats that search.
        page.v(R.id.imageClear).performClick()
        // With the query cleared, row 0 is "Tìm quanh đây" again, and it repeats the picked
        // district's search.
        page.row(0).performClick()
        waitUntil { page.rooms() == rooms }
        assertEquals("Quận 3, Hồ Chí Minh", page.edit().text.toString())
    }

    /**
     * Idles first so the sheet's fragment transaction has run, checks each radio button by id,
     * lets onSheet act on the sheet, then applies and idles again.
     */
    private fun filter(activity: androidx.fragment.app.FragmentActivity, vararg choices: Int, onSheet: (View) -> Unit = {}) {
        idle()
        val sheet = (activity.supportFragmentManager.findFragmentByTag("Filter") as FilterBottomSheet).requireView()
        choices.forEach { sheet.findViewById<RadioButton>(it)!!.isChecked = true }
        onSheet(sheet)
        sheet.findViewById<View>(R.id.buttonApply)!!.performClick()
        idle()
    }

    /** Drags the upper thumb of a range bar (laid 1000 px wide) from its top value to the given one. */
    private fun dragMax(sheet: View, barId: Int, min: Int, max: Int, value: Int) {
        // The bar is laid out 1000 by 40 px so that touch positions map to values predictably.
        val bar = sheet.findViewById<View>(barId)!!.apply { layout(0, 0, 1000, 40) }
        // Maps a value to x with 10 px of padding on each side. Price bar 0..21 at 3: 10 + 3 * 980
        // / 21 = 150, top at 990. Area bar 10..101 at 50: 10 + 40 * 980 / 91 ≈ 440.8.
        val x = { v: Int -> 10f + (v - min) * 980f / (max - min) }
        listOf(MotionEvent.ACTION_DOWN to x(max), MotionEvent.ACTION_MOVE to x(value), MotionEvent.ACTION_UP to x(value))
            .forEach { (action, at) -> bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at, 20f, 0)) }
    }

    @Test
    fun filterSheetNarrowsPriceSortsAndKeepsShareRooms() {
        val page = searchPage()
        page.search("Hà Nội")
        val rooms = page.rooms()
        // The unfiltered order puts the Đội Cấn share room before the room near Đại học Quốc gia.
        assertTrue(rooms.indexOf("Tìm bạn nữ ở ghép phòng Đội Cấn") < rooms.indexOf("Phòng trọ khép kín gần Đại học Quốc gia"))

        page.v(R.id.fabFilter).performClick()
        filter(page.requireActivity(), R.id.radioDes) { sheet ->
            assertEquals("500 nghìn - 20+ triệu", sheet.findViewById<TextView>(R.id.textPriceRange)!!.text.toString())
            assertEquals("10 m² - 100+ m²", sheet.findViewById<TextView>(R.id.textAreaRange)!!.text.toString())
            // The price bar spans 0..21; dropping the upper thumb from 21 to 3 caps the range at 3
            // triệu.
            dragMax(sheet, R.id.seekbarPrice, 0, 21, 3)
            assertEquals("500 nghìn - 3 triệu", sheet.findViewById<TextView>(R.id.textPriceRange)!!.text.toString())
        }
        waitUntil { page.rooms() != rooms }
        val seeded = listOf("Căn hộ mini đầy đủ nội thất phố Tây Sơn", "Phòng trọ khép kín gần Đại học Quốc gia", "Tìm bạn nữ ở ghép phòng Đội Cấn")
        // With the cap and radioDes, the Tây Sơn flat is gone and the two remaining seeded rooms
        // come in the listed order.
        assertEquals(seeded.drop(1), page.rooms().filter { it in seeded })

        page.v(R.id.fabFilter).performClick()
        // Share rooms and newest first: the self-contained room drops out and the Đội Cấn share
        // room comes last.
        filter(page.requireActivity(), R.id.radioShare, R.id.radioNewest)
        waitUntil { page.rooms().none { it == "Phòng trọ khép kín gần Đại học Quốc gia" } }
        assertEquals("Tìm bạn nữ ở ghép phòng Đội Cấn", page.rooms().last())

        // A cleared search starts again with no filter.
        page.v(R.id.imageClear).performClick()
        page.search("Hà Nội")
        // After a clear, the same query gives exactly the first, unfiltered list.
        assertEquals(rooms, page.rooms())
    }

    /** A plain search lists rooms from 10 m² on, and the sheet's area range caps them; a short page is the last. */
    @Test
    fun areaRangeBoundsResultsAndShortPageIsLast() {
        val page = searchPage()
        page.search("Hồ Chí Minh")
        val rooms = listOf("Căn hộ chung cư 2 phòng ngủ Quận 1", "Nhà nguyên căn 3 tầng hẻm xe hơi Bình Thạnh", "Ở ghép căn hộ Quận 3 gần công viên Lê Văn Tám")
        // Sorted because only the set of three rooms is fixed here, not their order.
        assertEquals(rooms, page.rooms().sorted())
        page.list().scrollToPosition(page.list().adapter!!.itemCount - 1)
        // Advancing the looper clock, sleeping for background work and idling again gives a
        // load-more request time to land; none must, since this page was short.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Thread.sleep(300)
        idle()
        assertEquals(rooms, page.rooms().sorted())

        page.v(R.id.fabFilter).performClick()
        // The area bar spans 10..101; the upper thumb drops from 101 to 50 m².
        filter(page.requireActivity()) { sheet -> dragMax(sheet, R.id.seekbarArea, 10, 101, 50) }
        waitUntil { page.rooms().size < rooms.size }
        // Only the Quận 3 share room, the last of the sorted three, stays within 50 m².
        assertEquals(rooms.drop(2), page.rooms())
    }

    @Test
    fun resultsPageThirtyAtATimeWhileScrolling() {
        // Set before the page is built, so this screen searches the kimMa server with its 31 extra
        // rooms.
        System.setProperty(RentalStandInServer.BASE_URL_PROPERTY, kimMa.baseUrl)
        val page = searchPage()
        page.search("Kim Mã")
        val list = page.list()
        // 30 rooms, an ad after every 10 rows and "Load More" (row type 3) last.
        assertEquals(30, page.rooms().size)
        assertEquals(3, list.adapter!!.getItemViewType(list.adapter!!.itemCount - 1))

        // Showing the "Load More" row fetches the next page.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        waitUntil { page.rooms().size == 31 }
        // The second page holds the one remaining room, number 1, which the test expects at the
        // end.
        assertEquals("Phòng Kim Mã 1", page.rooms().last())
        // Once a page comes back short, the "Load More" row is gone.
        assertTrue((0 until list.adapter!!.itemCount).none { list.adapter!!.getItemViewType(it) == 3 })

        // A new search after paging starts from its own first page.
        page.search("Cầu Giấy")
        assertEquals(listOf("Phòng trọ khép kín gần Đại học Quốc gia"), page.rooms())
    }

    @Test
    fun failedSearchCanBePulledToRefresh() {
        // Started then stopped, so its URL points at a port nothing listens on.
        val down = RentalStandInServer.start().also { it.stop() }
        System.setProperty(RentalStandInServer.BASE_URL_PROPERTY, down.baseUrl)
        val page = searchPage()
        page.search("Cầu Giấy")
        assertTrue(page.rooms().isEmpty())
        // Restarted on the same port, so the URL the app already holds now answers.
        val up = RentalStandInServer.start(URL(down.baseUrl).port)
        try {
            (page.v(R.id.swipeRefresh) as SwipeRefreshLayout).pull()
            // The refresh repeats the failed query, so the same room as a normal search appears.
            waitUntil { page.rooms().isNotEmpty() }
            assertEquals(listOf("Phòng trọ khép kín gần Đại học Quốc gia"), page.rooms())
        } finally {
            // This server is not shared, so it is stopped even when the refresh assertions fail.
            up.stop()
        }
    }

    /**
     * Delivers the permission answer straight to the activity, with the same result for both
     * permissions, since Robolectric does not answer the request by itself.
     */
    private fun Activity.granted(result: Int) = onRequestPermissionsResult(9999,
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), intArrayOf(result, result))

    @Test
    fun nearbyAsksPermissionThenSearchesTheAddressFound() {
        shadowOf(locationManager).setLocationEnabled(true)
        // The GPS fix and PlaceGeocoder.here share coordinates, so the nearby search resolves to
        // the Tôn Đức Thắng address.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 10.779; longitude = 106.706 })
        PlaceGeocoder.here = PlaceGeocoder.address("Tôn Đức Thắng, Quận 1", 10.779, 106.706)
        // Play services never answer here: the fused client hands over the device's last location.
        val fused = Mockito.mock(FusedLocationProviderClient::class.java)
        // Answers with a completed task holding the shadow's last known GPS location.
        Mockito.doAnswer { Tasks.forResult(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)) }.`when`(fused).lastLocation
        // The static mock lives only inside use, so only a client fetched while searchPage()
        // builds the screen is the mocked one.
        val page = Mockito.mockStatic(LocationServices::class.java).use {
            it.`when`<FusedLocationProviderClient> { LocationServices.getFusedLocationProviderClient(Mockito.any(Activity::class.java)) }.thenReturn(fused)
            searchPage()
        }
        // Row 0 is "Tìm quanh đây"; without permission it requests both location permissions.
        page.row(0).performClick()
        val asked = shadowOf(page.requireActivity()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), asked.requestedPermissions.toList())

        // Granted on the shadow first, so permission checks after the result also pass.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        page.requireActivity().granted(PackageManager.PERMISSION_GRANTED)
        waitUntil { page.edit().text.toString() == "Tôn Đức Thắng, Quận 1" }
        waitUntil { page.rooms().isNotEmpty() }
        assertTrue(page.rooms().contains("Căn hộ chung cư 2 phòng ngủ Quận 1"))
        // The geocoded address is saved to history like a typed place.
        assertEquals("Tôn Đức Thắng, Quận 1", preferences.getPlaceHistory().first().description)
    }

    @Test
    fun deniedPermissionOffersSettingsAndLocationOffSaysSo() {
        shadowOf(locationManager).setLocationEnabled(true)
        val page = searchPage()
        page.row(0).performClick()
        // A denied answer opens LocationPermissionDialog instead of searching.
        page.requireActivity().granted(PackageManager.PERMISSION_DENIED)
        val dialog = ShadowDialog.getLatestDialog() as LocationPermissionDialog
        assertEquals("Hãy cho phép ứng dụng truy cập vị trí trong Cài đặt", dialog.findViewById<TextView>(R.id.textMessage)!!.text.toString())
        dialog.findViewById<View>(R.id.buttonSettings)!!.performClick()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.parse("package:" + app.packageName), settings.data)
        // The settings button both opens the app's details in Settings and dismisses the dialog.
        assertTrue(!dialog.isShowing)

        shadowOf(locationManager).setLocationEnabled(false)
        // With location turned off, "Tìm quanh đây" ends in a toast.
        page.row(0).performClick()
        assertEquals("Không tìm được vị trí hiện tại", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun mapSearchPlacesPriceMarkersFiltersAndOpensRoomSheet() {
        System.setProperty(RentalStandInServer.BASE_URL_PROPERTY, kimMa.baseUrl)
        // Keys must match the text the app hands the geocoder for each advert; adverts with no
        // entry here get no marker.
        PlaceGeocoder.places["số 5 Kim Mã, Ba Đình, Hà Nội"] = PlaceGeocoder.address("5 Kim Mã", 21.031, 105.825)
        PlaceGeocoder.places["số 6 Kim Mã, Ba Đình, Hà Nội"] = PlaceGeocoder.address("6 Kim Mã", 21.032, 105.826)
        // Same latitude as number 5: counted as the same place, no second marker.
        PlaceGeocoder.places["số 7 Kim Mã, Ba Đình, Hà Nội"] = PlaceGeocoder.address("7 Kim Mã", 21.031, 105.900)
        // Built before the activity, so the map and marker factories are ready when onMapReady is
        // called.
        val fake = FakeMap()
        val controller = Robolectric.buildActivity(MapLocationActivity::class.java,
            Intent(app, MapLocationActivity::class.java).putExtra("ADDRESS", "Kim Mã")).also { controllers.add(it) }
        val activity = controller.create().get()
        // The map is handed over between create and start, since no real map will ever be
        // delivered.
        activity.onMapReady(fake.map)
        controller.start().resume().visible()
        assertEquals("Kim Mã", activity.findViewById<TextView>(R.id.searchInput)!!.text.toString())
        // Two markers: number 5 and number 6, with number 7 folded into number 5.
        waitUntil { activity.findViewById<View>(R.id.loadingView)!!.visibility == View.GONE && fake.markers.size == 2 }
        idle()
        assertEquals(setOf(21.031, 21.032), fake.markers.map { fake.positions[it]!!.latitude }.toSet())
        assertEquals("Kim Mã", preferences.getPlaceHistory().first().description)

        // A marker opens the room's sheet, and the sheet the room.
        val six = fake.markers.first { fake.positions[it] == LatLng(21.032, 105.826) }
        // True means the activity consumed the click; it finds the room through the marker's tag,
        // which FakeMap keeps.
        assertTrue(activity.onMarkerClick(six))
        idle()
        val sheet = activity.supportFragmentManager.fragments.filterIsInstance<RelatedRentalSheet>().single()
        assertEquals("Phòng Kim Mã 6", sheet.requireView().findViewById<TextView>(R.id.titleText)!!.text.toString())
        // A click on the sheet's root opens RoomActivity with the room.
        sheet.requireView().performClick()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(RoomActivity::class.java.name, next.component!!.className)
        assertEquals("Phòng Kim Mã 6", (next.getSerializableExtra("ARG_ADVERT") as RoomPost).title)

        // The filter sheet searches again: no share rooms on Kim Mã, the map is cleared and stays so,
        // even when the geocoding of the search before ends only then.
        val held = ArrayList<Runnable>()
        // Background tasks are held here instead of running, so the first search's geocoding is
        // queued but does not finish.
        ShadowPausedAsyncTask.overrideExecutor { held.add(it) }
        activity.findViewById<EditText>(R.id.searchInput)!!.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil { held.isNotEmpty() }
        // The clear count taken once the earlier search is under way, so a later rise shows the
        // filtered search has begun.
        val searches = fake.clears
        activity.findViewById<View>(R.id.actionButton)!!.performClick()
        filter(activity, R.id.radioShare)
        waitUntil { fake.clears > searches }
        // The held geocoding now ends late; the assertions below require that its results add no
        // markers to the map the newer search cleared.
        held.forEach { it.run() }
        Thread.sleep(300)
        idle()
        assertTrue(fake.markers.isEmpty())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loadingView)!!.visibility)

        // Turned, the screen still shows the room's sheet.
        controller.recreate()
        // recreate() runs a configuration change; the fragment manager must restore the sheet in
        // the new activity.
        idle()
        val shown = controller.get().supportFragmentManager.fragments.filterIsInstance<RelatedRentalSheet>().single()
        assertEquals("Phòng Kim Mã 6", shown.requireView().findViewById<TextView>(R.id.titleText)!!.text.toString())
    }

    @Test
    fun mapSearchThatFailsSaysSoAndStopsLoading() {
        // A stopped server's URL, so the map search fails.
        System.setProperty(RentalStandInServer.BASE_URL_PROPERTY, RentalStandInServer.start().also { it.stop() }.baseUrl)
        val activity = start(Robolectric.buildActivity(MapLocationActivity::class.java,
            Intent(app, MapLocationActivity::class.java).putExtra("ADDRESS", "Kim Mã")))
        // Waits for any toast, then checks the spinner was hidden too.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loadingView)!!.visibility)
    }

    @Test
    fun mapFilterWithoutPlaceAsksForOne() {
        val activity = start(Robolectric.buildActivity(MapLocationActivity::class.java,
            Intent(app, MapLocationActivity::class.java).putExtra("ADDRESS", "")))
        // A blank query counts as no place.
        activity.findViewById<EditText>(R.id.searchInput)!!.setText("  ")
        activity.findViewById<EditText>(R.id.searchInput)!!.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        activity.findViewById<View>(R.id.actionButton)!!.performClick()
        filter(activity, R.id.radioAsc)
        assertEquals("Hãy nhập khu vực cần tìm", ShadowToast.getTextOfLatestToast())
        // A blank query never reaches the place history.
        assertTrue(preferences.getPlaceHistory().isEmpty())
    }
}

/** A map as the maps SDK would hand it over (Play services never make one here), remembering the markers placed. */
internal class FakeMap {
    /**
     * Markers in the order added; clear() empties this list.
     */
    val markers = ArrayList<Marker>()
    /**
     * Positions are never removed, so they stay readable after clear() empties markers.
     */
    val positions = HashMap<Marker, LatLng>()
    /**
     * Counts clear() calls, which the map test uses to tell when a new search has begun.
     */
    var clears = 0
    /**
     * Deep stubs make chained calls on the map, such as its settings, return mocks instead of
     * null.
     */
    val map: GoogleMap = Mockito.mock(GoogleMap::class.java, Mockito.RETURNS_DEEP_STUBS)

    init {
        // RETURNS_MOCKS makes every call on these mocked delegates answer with another mock rather
        // than null.
        CameraUpdateFactory.zza(Mockito.mock(ICameraUpdateFactoryDelegate::class.java, Mockito.RETURNS_MOCKS))
        BitmapDescriptorFactory.zza(Mockito.mock(com.google.android.gms.internal.maps.zze::class.java, Mockito.RETURNS_MOCKS))
        Mockito.doAnswer { markers.clear(); clears++; null }.`when`(map).clear()
        // Each addMarker call builds a fresh marker, records the position from its MarkerOptions
        // and returns it.
        Mockito.doAnswer { call ->
            val marker = Mockito.mock(Marker::class.java)
            var tag: Any? = null
            // The local tag gives each marker a working setTag/getTag pair, so data the app
            // attaches can be read back on click.
            Mockito.doAnswer { tag = it.getArgument(0); null }.`when`(marker).tag = Mockito.any()
            Mockito.doAnswer { tag }.`when`(marker).tag
            positions[marker] = call.getArgument<MarkerOptions>(0).position
            markers.add(marker)
            marker
        }.`when`(map).addMarker(Mockito.any())
    }
}
