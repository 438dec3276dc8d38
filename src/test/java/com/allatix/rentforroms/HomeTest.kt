/*
 * Robolectric tests of HomeActivity. They cover the home feed's sections, paging and refresh, the
 * pager pages chosen by bottom navigation, EventBus navigation events and back presses, and the
 * just-in and share-room list. Each test points the app at a server through a system property
 * before the activity is built. A second server, seeded once with 35 extra adverts, lets lists
 * grow past one page. Feed rows are read through the adapter, with holders bound by hand instead
 * of waiting for layout. Every built activity is kept so that it can be torn down after the test.
 */
package com.allatix.rentforroms

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import app.model.RoomPost
import c.c.a.nav.EventType
import c.c.a.nav.NavigationEvent
import com.allatix.rentforroms.activitis.SignInActivity
import com.allatix.rentforroms.activitis.TerconditionActivity
import com.allatix.rentforroms.features.HomeActivity
import com.allatix.rentforroms.features.RoomActivity
import com.allatix.rentforroms.fragments.HomeFragment
import com.allatix.rentforroms.fragments.JustInRoomFragment
import com.allatix.rentforroms.post.PostRoomActivity
import com.allatix.rentforroms.utils.AppPreferences
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.greenrobot.eventbus.EventBus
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
import org.robolectric.shadows.ShadowDialog
import standin.server.RentalStandInServer

/** Home feed, navigation between pages, just-in and share-room lists. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val preferences = AppPreferences().init(app)
    /**
     * Every activity built in the test, so close() can pause, stop and destroy each one.
     */
    private val controllers = ArrayList<ActivityController<HomeActivity>>()

    companion object {
        // One client serves all direct calls. It lives in the companion beside the seeded server,
        // which outlives single tests.
        private val http = OkHttpClient()

        /** A stand-in of its own with 35 more adverts (every third a share room), so lists page. */
        private val big: Pair<RentalStandInServer, String> by lazy {
            // Started on first use and never stopped in this code, so every later test in the run
            // sees the same 35 rooms.
            val server = RentalStandInServer.start()
            // Registering returns the token that the advert calls below need.
            val token = call(server, "register", "", "email" to "big@x.vn", "password" to "pw123456",
                "password_confirmation" to "pw123456", "first_name" to "Lê", "last_name" to "Bình")["token"].asString
            // i % 3 == 0 marks 11 of the 35 rooms as share rooms (3, 6 and so on up to 33). Each
            // room gets its own price and address, so rooms can be told apart.
            for (i in 1..35) call(server, "adverts", token, "title" to "Phòng thử $i", "price" to "${1000000 + i * 1000}",
                "size" to "20", "address" to "Số $i Lý Thường Kiệt", "is_share_room" to if (i % 3 == 0) "1" else "0")
            server to token
        }

        // Calls the server directly under api/, bypassing the app. The token travels in the
        // authentication-token header, and the reply body is parsed into a JsonObject.
        fun call(server: RentalStandInServer, path: String, token: String, vararg form: Pair<String, String>, method: String = "POST"): JsonObject {
            val body = FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build()
            val request = Request.Builder().url(server.baseUrl + "api/" + path).header("authentication-token", token)
                .method(method, if (method == "GET") null else body).build()
            // use closes the response once its body is read.
            return http.newCall(request).execute().use { Gson().fromJson(it.body()!!.string(), JsonObject::class.java) }
        }
    }

    @Before
    fun server() {
        // Each test starts pointed at a fresh server. close() does the same again, so the next
        // test does not stay on the seeded server a test switched to.
        System.setProperty(RentalStandInServer.BASE_URL_PROPERTY, startServer().baseUrl)
    }

    @After
    fun close() {
        // runCatching keeps one controller's failing lifecycle step from skipping the controllers
        // after it.
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        System.setProperty(RentalStandInServer.BASE_URL_PROPERTY, startServer().baseUrl)
    }

    private fun home(onBig: Boolean = false, token: String = ""): HomeActivity {
        // Must run before the activity is built, so its first requests go to the seeded server.
        if (onBig) System.setProperty(RentalStandInServer.BASE_URL_PROPERTY, big.first.baseUrl)
        // hideTerms stops the first-visit terms screen from starting, and the token decides
        // whether the user counts as signed in.
        preferences.hideTerms()
        preferences.saveToken(token)
        return Robolectric.buildActivity(HomeActivity::class.java).also { controllers.add(it) }.setup().get()
    }

    private fun HomeActivity.pager() = findViewById<ViewPager>(R.id.viewPager)
    /**
     * The first HomeFragment among the activity's fragments; its recyclerView is the feed.
     */
    private fun HomeActivity.homeList() = supportFragmentManager.fragments.filterIsInstance<HomeFragment>().first()
        .requireView().findViewById<RecyclerView>(R.id.recyclerView)!!
    private fun HomeActivity.justIn() = supportFragmentManager.fragments.filterIsInstance<JustInRoomFragment>().first()

    /** The row types in order: 1 header, 0 room, 3 ad, 4 "Load More". */
    private fun RecyclerView.types() = (0 until adapter!!.itemCount).joinToString("") { adapter!!.getItemViewType(it).toString() }

    /**
     * Binds a fresh holder for the position, whatever the list has laid out so far.
     */
    private fun RecyclerView.row(position: Int): View = slot(position).itemView

    /** One holder bound at each of the positions in turn, as a scrolling list reuses it. */
    private fun RecyclerView.slot(vararg positions: Int): RecyclerView.ViewHolder {
        // An unchecked cast lets a holder of any type be created and bound.
        val a = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // The holder is made for the first position's view type, so the later positions must share
        // that type, as two banners do.
        return a.createViewHolder(this, a.getItemViewType(positions[0])).also { h -> positions.forEach { a.bindViewHolder(h, it) } }
    }

    private fun RecyclerView.scrollToEnd() {
        // Reaching the last row, the Load More row, triggers the next page request. idle then runs
        // the posted layout and scroll work.
        scrollToPosition(adapter!!.itemCount - 1)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Clicks a button of the latest AlertDialog and lets the work it posts run.
     */
    private fun press(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id)!!.text.toString()
    private fun next() = shadowOf(app).nextStartedActivity

    @Test
    fun homeFeedChainsSectionsPagesAndOpensRoom() {
        val list = home(onBig = true).homeList()
        // The feed is complete once its last row is Load More.
        waitUntil { list.types().endsWith("4") }
        // just-in header, 6 newest, ad, share header, 6 share rooms, ad, collection header, one page of 30, "Load More"
        assertEquals("1" + "0".repeat(6) + "31" + "0".repeat(6) + "31" + "0".repeat(30) + "4", list.types())
        // The headers sit at 0, 8 and 16 by the type string: each of the first two sections takes
        // 1 header, 6 rooms and 1 ad, which is 8 rows.
        assertEquals(app.getString(R.string.phongmoidang), text(list.row(0), R.id.tvHeaderTitle))
        assertEquals(app.getString(R.string.share_rooms), text(list.row(8), R.id.tvHeaderTitle))
        assertEquals(app.getString(R.string.collection), text(list.row(16), R.id.tvHeaderTitle))
        // The collection header's action is hidden but keeps its space, hence INVISIBLE rather
        // than GONE.
        assertEquals(View.INVISIBLE, list.row(16).findViewById<View>(R.id.tvHeaderAction)!!.visibility)
        // Newest first, so room 35 leads, and its title view shows the address rather than the
        // title.
        assertEquals("Số 35 Lý Thường Kiệt", text(list.row(1), R.id.tvTitle))
        assertEquals("", text(list.row(1), R.id.tvDescription))              // just-in rooms show no date
        // Collection rows show a date shaped like dd/MM/yyyy.
        assertTrue(text(list.row(17), R.id.tvDescription).matches(Regex("\\d\\d/\\d\\d/\\d{4}")))
        // A banner slot reused for the other banner holds that one alone.
        assertEquals(1, (list.slot(7, 15).itemView as ViewGroup).childCount)

        // Scrolling to Load More fetches the next page, which brings the remaining 13 of the 43
        // rooms (43 minus 30).
        list.scrollToEnd()
        waitUntil { !list.types().endsWith("4") }
        assertEquals(17 + 43, list.types().length)                          // 35 + 8 seed rooms, no "Load More"

        // Row 9 is the first share room, and the newest share room is room 33.
        list.row(9).performClick()
        val room = next()
        assertEquals(RoomActivity::class.java.name, room.component!!.className)
        // The ARG_ADVERT extra carries the whole RoomPost, which is Serializable.
        assertEquals("Phòng thử 33", (room.getSerializableExtra("ARG_ADVERT") as RoomPost).title)
    }

    @Test
    fun pullToRefreshRebuildsFeedWithNewRoom() {
        val activity = home(onBig = true)
        val list = activity.homeList()
        waitUntil { list.types().endsWith("4") }
        // Adds a room through a direct call after the feed has loaded, so only a refresh can show
        // it.
        val added = call(big.first, "adverts", big.second, "title" to "Phòng vừa đăng", "address" to "Số 1 Tràng Tiền")
            .getAsJsonObject("advert")["id"].asString
        // finally deletes the room, so the shared seeded server keeps its 35 rooms for the later
        // tests.
        try {
            val swipe = list.parent as SwipeRefreshLayout
            swipe.pull()
            // The refreshing flag stays set while the reload runs and is cleared when it ends.
            assertTrue(swipe.isRefreshing)
            waitUntil { text(list.row(1), R.id.tvTitle) == "Số 1 Tràng Tiền" && list.types().endsWith("4") }
            assertFalse(swipe.isRefreshing)
            // 17 + 31: the refresh rebuilds the feed to a single page, 30 collection rooms plus
            // Load More.
            assertEquals(17 + 31, list.types().length)
        } finally {
            call(big.first, "adverts/$added", big.second, method = "DELETE")
        }
    }

    @Test
    fun unreachableServerShowsErrorAndStopsRefreshing() {
        // A server started and stopped at once leaves an address nobody listens on, so every
        // request fails.
        System.setProperty(RentalStandInServer.BASE_URL_PROPERTY, RentalStandInServer.start().also { it.stop() }.baseUrl)
        val activity = home()
        val message = activity.homeList().let { (it.parent as SwipeRefreshLayout) }
        waitUntil { activity.findViewById<TextView>(R.id.messageText)!!.text.isNotEmpty() }
        assertFalse(message.isRefreshing)
        // No rows at all, not even headers, when the first load fails.
        assertEquals(0, activity.homeList().adapter!!.itemCount)
    }

    @Test
    fun postButtonAsksSignedOutUserToSignIn() {
        val activity = home()
        activity.findViewById<View>(R.id.postRoomButton).performClick()
        assertEquals(app.getString(R.string.request_login_title), ShadowDialog.getLatestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // The positive button opens sign-in as a screen that is not the start screen. AuthTest
        // shows that closing such a sign-in opens nothing.
        press(AlertDialog.BUTTON_POSITIVE)
        val signIn = next()
        assertEquals(SignInActivity::class.java.name, signIn.component!!.className)
        assertFalse(signIn.getBooleanExtra("IS_START", true))

        // Any non-empty token counts as signed in for the post button.
        val signedIn = home(token = "any")
        signedIn.findViewById<View>(R.id.postRoomButton).performClick()
        assertEquals(PostRoomActivity::class.java.name, next().component!!.className)
    }

    @Test
    fun firstHomeVisitShowsTermsOnce() {
        // Built without home(), so the terms are not hidden. The terms screen starts once and the
        // flag is cleared.
        Robolectric.buildActivity(HomeActivity::class.java).also { controllers.add(it) }.setup()
        assertEquals(TerconditionActivity::class.java.name, next().component!!.className)
        assertFalse(preferences.shouldShowTerms())
    }

    @Test
    fun headerActionsOpenJustInAndShareRoomListsThatPage() {
        val activity = home(onBig = true)
        val list = activity.homeList()
        waitUntil { list.types().endsWith("4") }
        // The just-in header's action moves the pager to page 1.
        list.row(0).findViewById<View>(R.id.tvHeaderAction)!!.performClick()
        assertEquals(1, activity.pager().currentItem)
        val justIn = activity.justIn()
        val rooms = justIn.requireView().findViewById<RecyclerView>(R.id.justInRecycler)!!
        // The first page holds 30 rooms, and more follow on scroll.
        waitUntil { justIn.items.filterIsInstance<RoomPost>().size == 30 }
        assertEquals(app.getString(R.string.just_in_room_title), text(justIn.requireView(), R.id.toolbarTitle))
        assertEquals("Load More", justIn.items.last())
        assertEquals("Phòng thử 35", text(rooms.row(0), R.id.lbTitle))
        // Banners are placed while the list moves; a slot reused for another one holds that one alone.
        rooms.smoothScrollBy(0, 300)
        // Banner rows hold an Int, their index into the ad view list, as RentalUtils.fillAdViews
        // stores them.
        val ads = justIn.items.indices.filter { justIn.items[it] is Int }
        assertEquals(1, (rooms.slot(ads[0], ads[1]).itemView as ViewGroup).childCount)
        rooms.stopScroll()
        rooms.scrollToEnd()
        // All 43 rooms after the second page, and Load More is dropped.
        waitUntil { justIn.items.filterIsInstance<RoomPost>().size == 43 }
        assertFalse(justIn.items.contains("Load More"))

        activity.pager().currentItem = 0
        // Back on home, row 8 is the share-room header, by the row layout checked in the first
        // test.
        list.row(8).findViewById<View>(R.id.tvHeaderAction)!!.performClick()
        assertEquals(1, activity.pager().currentItem)
        waitUntil { justIn.items.filterIsInstance<RoomPost>().size == 13 }     // 11 made + 2 seed share rooms
        // The same fragment now lists share rooms only.
        assertTrue(justIn.items.filterIsInstance<RoomPost>().all { it.shareRoom == 1 })
        assertEquals(app.getString(R.string.share_rooms), text(justIn.requireView(), R.id.toolbarTitle))
        rooms.row(0).performClick()
        // Room 33 is the newest share room, so it leads the list.
        assertEquals("Phòng thử 33", (next().getSerializableExtra("ARG_ADVERT") as RoomPost).title)
    }

    @Test
    fun shareListRefreshedEmptyShowsNoRows() {
        // A server of its own, so deleting its rooms cannot affect the other tests.
        val server = RentalStandInServer.start()
        System.setProperty(RentalStandInServer.BASE_URL_PROPERTY, server.baseUrl)
        val activity = home()
        EventBus.getDefault().post(NavigationEvent(EventType.SHARE_ROOM))
        val justIn = activity.justIn()
        val rooms = justIn.requireView().findViewById<RecyclerView>(R.id.justInRecycler)!!
        // Only the two seed share rooms, with no Load More or banner rows, since both fit on one
        // page.
        waitUntil { justIn.items.size == 2 && rooms.childCount == 2 }
        val token = call(server, "login", "", "email" to "chunha@rentals.example", "password" to "chunha123")["token"].asString
        // Every item is a RoomPost here, so the cast holds. Deleting them all empties the server's
        // share list.
        justIn.items.forEach { call(server, "adverts/${(it as RoomPost).postId}", token, method = "DELETE") }
        val swipe = rooms.parent as SwipeRefreshLayout
        swipe.pull()
        waitUntil { !swipe.isRefreshing }
        shadowOf(Looper.getMainLooper()).idle()
        // An empty reply leaves no rows, not even the ones shown before.
        assertEquals(0, rooms.childCount)
        server.stop()
    }

    @Test
    fun bottomNavigationPicksPageByTitle() {
        val activity = home()
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        // The pages each item opens while signed out; the account item leads to page 4.
        for ((item, page) in listOf(R.id.navSearch to 3, R.id.navArticles to 9, R.id.navAccount to 4, R.id.navHome to 0)) {
            nav.selectedItemId = item
            assertEquals(page, activity.pager().currentItem)
        }
        // With a token, the account item opens page 2 instead.
        preferences.saveToken("token")
        nav.selectedItemId = R.id.navAccount
        assertEquals(2, activity.pager().currentItem)
    }

    @Test
    fun navigationEventsOpenTheirPages() {
        val activity = home()
        // Each event type maps to a fixed pager page. SHARE_ROOM reuses page 1, the same page as
        // JUSTIN, and leaves the activity in share-room mode.
        for ((type, page) in listOf(EventType.SEARCH to 3, EventType.FAVORITE to 5, EventType.INFO to 6, EventType.MYPOST to 7,
            EventType.EDITPRO to 8, EventType.ONBACKINFO to 2, EventType.ARTICAL to 9, EventType.SIGNOUT to 4,
            EventType.JUSTIN to 1, EventType.ONBACKHOME to 0, EventType.SHARE_ROOM to 1)) {
            EventBus.getDefault().post(NavigationEvent(type))
            assertEquals(type.name, page, activity.pager().currentItem)
        }
        assertTrue(activity.isShareRoomMode())
    }

    @Test
    fun backReturnsToParentPageThenAsksBeforeExit() {
        val activity = home()
        // Back from a child page goes to its parent: pages 9 and 1 return to 0, and pages 6 and 8
        // return to 2.
        for ((from, to) in listOf(9 to 0, 1 to 0, 6 to 2, 8 to 2)) {
            activity.pager().setCurrentItem(from, false)
            activity.onBackPressed()
            assertEquals(to, activity.pager().currentItem)
        }
        activity.pager().setCurrentItem(0, false)
        // On page 0, back asks before exiting, and the negative button keeps the activity.
        activity.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.exit_app), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        press(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(activity.isFinishing)
        // From page 3, confirming exit finishes home without starting another screen.
        activity.pager().setCurrentItem(3, false)
        activity.onBackPressed()
        press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
        assertNull(next())
    }
}
