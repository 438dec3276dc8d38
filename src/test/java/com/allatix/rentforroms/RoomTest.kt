/*
 * Opens RoomActivity under Robolectric against a RentalStandInServer of the class's own and checks
 * the detail page. It covers the fields, related rooms and amenities, the map preview, the
 * bookmark toggle against the server, the options dialog's dial, SMS, share and map actions, and
 * the slideshow reached from a photo. setUp points the app at this server through a system
 * property before any activity starts, and tearDown puts back the server from startServer. Rooms
 * are fetched from the server as the lists get them, and open waits for the page's reload before a
 * test reads it. PlaceGeocoder, registered as a shadow, answers address lookups from the places
 * map that tests fill in.
 */
package com.allatix.rentforroms

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.adapter.UtilityViewHolder
import app.model.AdvertListResponse
import app.model.BookmarkListResponse
import app.model.LoginResponse
import app.model.RoomPost
import app.network.RentalApi
import c.c.a.nav.ResultCallback
import com.allatix.rentforroms.activitis.SlideActivity
import com.allatix.rentforroms.customs.HackyViewPager
import com.allatix.rentforroms.features.MapLocationActivity
import com.allatix.rentforroms.features.RoomActivity
import com.allatix.rentforroms.utils.AppPreferences
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.rd.PageIndicatorView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.server.RentalStandInServer
import java.net.URL

/** Room detail and its slideshow. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlaceGeocoder::class])
class RoomTest {
    private val app = RuntimeEnvironment.getApplication()
    private val preferences = AppPreferences().init(app)
    /**
     * Every activity built here is added so tearDown can wind it down, including ones a test never
     * reads.
     */
    private val controllers = ArrayList<ActivityController<*>>()
    private lateinit var baseUrl: String

    companion object {
        /** A stand-in of its own holding just the seed, so other classes' rooms don't mix in. */
        private val own: RentalStandInServer by lazy { RentalStandInServer.start() }
    }

    @Before
    fun setUp() {
        // The lazy server starts on the first setUp and is reused by every later test in the
        // class.
        baseUrl = own.baseUrl
        // PlaceGeocoder's places are written by some tests, so it is reset before each one, ahead
        // of any activity start.
        PlaceGeocoder.reset()
        // The property must be set before an activity or RentalApi is created in the test, or
        // requests would go to another server.
        System.setProperty(RentalStandInServer.BASE_URL_PROPERTY, baseUrl)
    }

    @After
    fun tearDown() {
        controllers.forEach { it.pause().stop().destroy() }
        // Restores the shared server's address so classes that run later don't hit this class's
        // server.
        System.setProperty(RentalStandInServer.BASE_URL_PROPERTY, startServer().baseUrl)
    }

    /** A room as the app's lists get it from the server. */
    private fun room(title: String): RoomPost =
        Gson().fromJson(URL(baseUrl + "api/adverts?limit=100").readText(), AdvertListResponse::class.java)
            .adverts.first { it.title == title }


    private fun signIn() {
        val reply = call<LoginResponse> {
            // A nanoTime email gives each sign-in a fresh account with no bookmarks.
            RentalApi().init(app).register("r${System.nanoTime()}@x.vn", "matkhau1", "matkhau1", "Tran Thi Mai", "0907000111", it)
        }
        preferences.saveToken(reply.token)
        preferences.saveUser(reply.user)
    }

    /** Opens the detail as the lists do and waits for its reload from the server. */
    private fun open(room: RoomPost): RoomActivity {
        val intent = Intent(app, RoomActivity::class.java).putExtra("ARG_ADVERT", room)
        val activity = Robolectric.buildActivity(RoomActivity::class.java, intent).also { controllers.add(it) }.setup().get()
        // Related rooms become visible only after the reload, so this is the signal that the page
        // holds the server's data.
        waitUntil { activity.findViewById<View>(R.id.relatedList).visibility == View.VISIBLE }
        return activity
    }

    private fun RoomActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * createdFromResId gives the drawable resource the icon was loaded from, so it can be compared
     * with R.drawable ids.
     */
    private fun RoomActivity.favoriteIcon() = shadowOf(findViewById<ImageView>(R.id.favoriteButton).drawable).createdFromResId

    @Test
    fun detailShowsFieldsRelatedRoomsAmenitiesAndMapPreview() {
        val room = room("Phòng trọ khép kín gần Đại học Quốc gia")
        // The room's address is mapped to Xuân Thủy at 21.0368, 105.782 so the map preview has a
        // place to show.
        PlaceGeocoder.places["số 12 ngõ 165 Xuân Thủy, Cầu Giấy, Hà Nội"] = PlaceGeocoder.address("Xuân Thủy", 21.0368, 105.782)
        val detail = open(room)

        assertEquals("Phòng trọ khép kín gần Đại học Quốc gia", detail.text(R.id.titleText))
        assertEquals("2.5 triệu/tháng", detail.text(R.id.priceText))
        assertEquals("0912345678 - Anh Nam", detail.text(R.id.contactText))
        assertEquals("Diện tích 20 m²", detail.text(R.id.areaText))
        assertEquals(room.description, detail.text(R.id.descriptionText))
        // The indicator reads current photo over total, so 1/2 means the first of two photos.
        assertEquals("1/2", detail.text(R.id.pageIndicator))
        // Related rooms: the two others of Hà Nội.
        val related = detail.findViewById<RecyclerView>(R.id.relatedList)
        assertEquals(2, related.adapter!!.itemCount)
        // Amenities "1,2,4,5,9": the count and the marked ones.
        assertEquals("Tiện ích (5)", detail.text(R.id.utilityTitle))
        val amenities = detail.findViewById<RecyclerView>(R.id.utilityList)
        // measure and layout give the list a 1000×2000 area so its rows get view holders;
        // findViewHolderForAdapterPosition returns null without this.
        amenities.measure(0, 0); amenities.layout(0, 0, 1000, 2000)
        val marked = (0 until amenities.adapter!!.itemCount).map { amenities.findViewHolderForAdapterPosition(it) as UtilityViewHolder }
            .filter { it.titleView.currentTextColor == ContextCompat.getColor(app, R.color.main) }.map { it.titleView.text.toString() }
        assertEquals(listOf("Wifi", "Chỗ để xe", "Nóng lạnh", "WC riêng", "Giờ giấc tự do"), marked)
        // The map preview follows the geocoded address.
        waitUntil { detail.findViewById<View>(R.id.mapImage).visibility == View.VISIBLE }

        // A related room opens on top of this one.
        related.measure(0, 0); related.layout(0, 0, 1000, 2000)
        // The list is laid out above, so row 0 has a view holder to click.
        related.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(RoomActivity::class.java.name, next.component!!.className)
        assertEquals("Tìm bạn nữ ở ghép phòng Đội Cấn", (next.getSerializableExtra("ARG_ADVERT") as RoomPost).title)
        // The related room opens on top of this one, so the current detail stays open.
        assertFalse(detail.isFinishing)
    }

    @Test
    fun bookmarkToggleSavesAndRemovesOnTheServer() {
        signIn()
        val room = room("Căn hộ mini đầy đủ nội thất phố Tây Sơn")
        var detail = open(room)
        val button = detail.findViewById<ImageView>(R.id.favoriteButton)
        assertEquals(View.VISIBLE, button.visibility)
        // A new account has no bookmarks, so the icon starts unsaved.
        assertEquals(R.drawable.ic_bookmark_unsaved, detail.favoriteIcon())

        button.performClick()
        // The icon flips on the click itself, before the server replies; the toast waits for the
        // reply.
        assertEquals(R.drawable.ic_bookmark_saved, detail.favoriteIcon())
        waitUntil { ShadowToast.getTextOfLatestToast() == "Đã lưu tin." }
        val saved = call<BookmarkListResponse> { RentalApi().init(app).getBookmarkRooms(it) }
        // The server's bookmark list holds exactly the room just saved.
        assertEquals(listOf(room.postId), saved.items.map { it.postId })

        // Opened again, the server's copy says saved; a second tap removes it.
        detail = open(room)
        assertEquals(R.drawable.ic_bookmark_saved, detail.favoriteIcon())
        detail.findViewById<ImageView>(R.id.favoriteButton).performClick()
        assertEquals(R.drawable.ic_bookmark_unsaved, detail.favoriteIcon())
        waitUntil { ShadowToast.getTextOfLatestToast() == "Đã bỏ lưu tin." }
        assertTrue(call<BookmarkListResponse> { RentalApi().init(app).getBookmarkRooms(it) }.items.isEmpty())
    }

    @Test
    fun signedOutHidesBookmarkAndMissingRoomSaysSo() {
        val detail = open(room("Căn hộ mini đầy đủ nội thất phố Tây Sơn"))
        // Without a signed-in user, the bookmark button is INVISIBLE, so it still takes its space
        // in the layout.
        assertEquals(View.INVISIBLE, detail.findViewById<View>(R.id.favoriteButton).visibility)

        // Post id 999999 is not on the server, so the reload fails and the page reports the room
        // as missing.
        val gone = room("Căn hộ mini đầy đủ nội thất phố Tây Sơn").apply { postId = 999999 }
        Robolectric.buildActivity(RoomActivity::class.java, Intent(app, RoomActivity::class.java).putExtra("ARG_ADVERT", gone))
            .also { controllers.add(it) }.setup()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Không tìm thấy tin đăng." }
    }

    private fun RoomActivity.option(id: Int): Intent? {
        // Opens the options dialog, clicks one option and expects the dialog closed. It returns
        // the next intent the app started, or null if none was started; reading it removes it from
        // the shadow's queue.
        findViewById<View>(R.id.optionsButton).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<View>(id).performClick()
        assertFalse(sheet.isShowing)
        return shadowOf(app).nextStartedActivity
    }

    /** Lets some app on the device take intents like this one. */
    private fun handled(intent: Intent) = shadowOf(app.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
        // Any ResolveInfo with an activity is enough for the package manager to report a handler
        // for matching intents.
        activityInfo = ActivityInfo().apply { packageName = "some.app"; name = "Some" }
    })

    @Test
    fun optionsDialSmsAndShare() {
        val room = room("Phòng trọ khép kín gần Đại học Quốc gia")
        val detail = open(room)
        val dial = detail.option(R.id.optionCall)!!
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // Dialing opens the dialer with the contact's number and does not place the call.
        assertEquals(Uri.fromParts("tel", "0912345678", null), dial.data)

        // SMS goes out only when some app takes it.
        assertNull(detail.option(R.id.optionSms))
        handled(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("sms:0912345678"), "vnd.android-dir/mms-sms"))
        assertEquals("0912345678", detail.option(R.id.optionSms)!!.getStringExtra("address"))

        val share = detail.option(R.id.optionShare)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        val text = share.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared text begins with the app's label and ends with the advert's URL on the
        // current server, so it changes with baseUrl.
        assertTrue(text.startsWith("Từ Nhà Trọ 360") && text.endsWith(baseUrl + "api/adverts/" + room.postId))
    }

    @Test
    fun mapOptionShowsThePlaceWithDirections() {
        val address = "số 12 ngõ 165 Xuân Thủy, Cầu Giấy, Hà Nội"
        PlaceGeocoder.places[address] = PlaceGeocoder.address("Xuân Thủy", 21.0368, 105.782)
        val detail = open(room("Phòng trọ khép kín gần Đại học Quốc gia"))
        // The map option is used only after the preview appears, once the address has been
        // geocoded.
        waitUntil { detail.findViewById<View>(R.id.mapImage).visibility == View.VISIBLE }
        val intent = detail.option(R.id.optionMap)!!
        assertEquals(MapLocationActivity::class.java.name, intent.component!!.className)
        // The map screen receives the address text, not coordinates, and geocodes it again itself.
        assertEquals(address, intent.getStringExtra("ADDRESS"))

        val map = Robolectric.buildActivity(MapLocationActivity::class.java, intent).also { controllers.add(it) }.setup().get()
        val fake = FakeMap()
        // FakeMap stands in for the map that Play services would hand over, so onMapReady is
        // called directly.
        map.onMapReady(fake.map)
        // Exactly one marker is placed, at the geocoded position.
        assertEquals(LatLng(21.0368, 105.782), fake.positions[fake.markers.single()])
        assertEquals(View.GONE, map.findViewById<View>(R.id.searchInput).visibility)
        // Directions open the web maps URL with the address encoded as destination; registering a
        // handler lets that intent be started.
        val directions = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?api=1&destination=" + Uri.encode(address)))
        handled(directions)
        map.findViewById<View>(R.id.actionButton).performClick()
        assertEquals(directions.data, shadowOf(app).nextStartedActivity.data)
    }

    @Test
    fun gatheredRoomHidesShareAndWebRoomReadsHtml() {
        val gathered = open(room("Phòng trọ giá rẻ gần biển Mỹ Khê"))
        // A gathered room names its source, which ends with facebook here.
        assertTrue(gathered.text(R.id.sourceText).endsWith("facebook"))
        gathered.findViewById<View>(R.id.optionsButton).performClick()
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById<View>(R.id.optionShare).visibility)

        val web = open(room("Nhà nguyên căn 3 tầng hẻm xe hơi Bình Thạnh"))
        // The web room shows an empty source, and its description is parsed from HTML into a
        // SpannedString rather than shown as plain text.
        assertEquals("", web.text(R.id.sourceText))
        assertEquals(android.text.SpannedString::class.java, web.findViewById<TextView>(R.id.descriptionText).text.javaClass)
    }

    @Test
    fun imageOpensSlideshowThatPagesWithItsIndicator() {
        val room = room("Căn hộ chung cư 2 phòng ngủ Quận 1")
        val detail = open(room)
        val pager = detail.findViewById<ViewPager>(R.id.imagePager)
        // The pager must be measured and laid out and the looper idled before it has a child page
        // to click.
        pager.measure(0, 0); pager.layout(0, 0, 1000, 600)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        pager.getChildAt(0).findViewById<View>(R.id.imageItem).performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(SlideActivity::class.java.name, intent.component!!.className)

        // Turned, the photo still opens the slideshow.
        val turned = controllers.last().recreate().get() as RoomActivity
        // The recreated page reloads from the server, so the test waits again before laying out
        // the pager.
        waitUntil { turned.findViewById<View>(R.id.relatedList).visibility == View.VISIBLE }
        turned.findViewById<ViewPager>(R.id.imagePager).apply { measure(0, 0); layout(0, 0, 1000, 600) }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        turned.findViewById<ViewPager>(R.id.imagePager).getChildAt(0).findViewById<View>(R.id.imageItem).performClick()
        assertEquals(SlideActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // The intent from the first photo tap, read before recreate, starts the slideshow.
        val slide = Robolectric.buildActivity(SlideActivity::class.java, intent).also { controllers.add(it) }.setup().get()
        val slides = slide.findViewById<HackyViewPager>(R.id.pager)
        val dots = slide.findViewById<PageIndicatorView>(R.id.layoutIndicator)
        assertEquals(2, slides.adapter!!.count)
        // The slideshow has one page and one dot per photo: two of each here.
        assertEquals(2, dots.count)
        slides.measure(0, 0); slides.layout(0, 0, 1000, 1600)
        val t = SystemClock.uptimeMillis()
        // The swipe starts at x=900 of the 1000-wide pager. Eight moves of 100 px, 20 ms apart,
        // bring it to x=100, and lifting at 200 ms ends an 800 px drag, which turns to page 1.
        slides.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 900f, 800f, 0))
        for (i in 1..8) slides.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 900f - i * 100, 800f, 0))
        slides.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100f, 800f, 0))
        assertEquals(1, slides.currentItem)
        assertEquals(1, dots.selection)
        // Setting the page in code must move the indicator too, not just a swipe.
        slides.currentItem = 0
        assertEquals(0, dots.selection)
        slide.findViewById<View>(R.id.btnClose).performClick()
        assertTrue(slide.isFinishing)
    }
}
