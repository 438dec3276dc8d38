/*
 * Drives the home screen's profile page under Robolectric against the server from startServer.
 * Every test registers a fresh account through RentalApi and writes its token, user and province
 * list into AppPreferences before HomeActivity starts. Activities are built through start, which
 * keeps their controllers so tearDown can wind each one down. After every click, idle flushes the
 * main looper so fragment and pager changes land before the asserts. Pages are found by fragment
 * type or by the ViewPager's current index. Work that goes through the server is awaited with
 * waitUntil rather than idle.
 */
package com.allatix.rentforroms

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Address
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.NumberPicker
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.model.AdvertListResponse
import app.model.AdvertResponse
import app.model.LocationResponse
import app.model.LoginResponse
import app.model.PostRequest
import app.model.RoomPost
import app.model.User
import app.network.RentalApi
import c.c.a.nav.ResultCallback
import com.allatix.rentforroms.features.HomeActivity
import com.allatix.rentforroms.features.RoomActivity
import com.allatix.rentforroms.fragments.BookmarkFragment
import com.allatix.rentforroms.fragments.EditProfileFragment
import com.allatix.rentforroms.fragments.MyRoomsFragment
import com.allatix.rentforroms.fragments.ProfileFragment
import com.allatix.rentforroms.post.PostRoomActivity
import com.allatix.rentforroms.ui.LocationPermissionDialog
import com.allatix.rentforroms.utils.AppPreferences
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Locale

/** Profile, options sheet, edit profile, bookmarks and my rooms, from the profile page. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Reads and writes the same preferences the app's screens use, so values saved here are what
     * HomeActivity sees on start and what the asserts read back.
     */
    private val preferences = AppPreferences().init(app)
    private lateinit var api: RentalApi
    /**
     * Holds every controller built by start so tearDown can pause, stop and destroy each activity;
     * an activity built without start is not wound down.
     */
    private val controllers = ArrayList<ActivityController<*>>()

    @Before
    fun setUp() {
        // The server must be running before RentalApi is set up, since every call in the tests
        // goes through this api.
        startServer()
        api = RentalApi().init(app)
    }

    @After
    fun tearDown() = controllers.forEach { it.pause().stop().destroy() }


    /** A fresh user signed in as the app stores it, with the provinces the splash saves. */
    private fun signIn(): User {
        // System.nanoTime makes each email new; the server refuses a second registration with a
        // taken email, as RentalApiTest shows.
        val reply = call<LoginResponse> { api.register("p${System.nanoTime()}@x.vn", "matkhau1", "matkhau1", "Nguyen Van An", "0901234567", it) }
        preferences.saveToken(reply.token)
        preferences.saveUser(reply.user)
        // The province list saved here is what the options sheet's NumberPicker indexes into.
        preferences.saveAddress(call<LocationResponse> { api.getProvinces(it) })
        // Throws if the server's reply carries no user, so a failed registration stops the test
        // here.
        return reply.user!!
    }

    private fun <A : Activity> start(type: Class<A>, intent: Intent? = null): A =
        Robolectric.buildActivity(type, intent).also { controllers.add(it) }.setup().get()

    /**
     * Runs all work queued on the paused main looper; without it, fragment transactions and posted
     * callbacks from a click would not have happened yet when the next assert runs.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * single() throws if the fragment manager holds none or more than one fragment of type F, so
     * each page type must be attached exactly once.
     */
    private inline fun <reified F : Fragment> HomeActivity.page(): F = supportFragmentManager.fragments.filterIsInstance<F>().single()

    private val HomeActivity.pageIndex get() = findViewById<ViewPager>(R.id.viewPager)!!.currentItem

    private fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!

    private fun View.text(id: Int) = find<TextView>(id).text.toString()

    /** The account tab of the bottom navigation; returns the profile page's view. */
    private fun openProfile(home: HomeActivity): View {
        // The test expects selecting the account item to move the pager to index 2, which is where
        // the profile page lives.
        home.findViewById<BottomNavigationView>(R.id.bottomNavigation)!!.selectedItemId = R.id.navAccount
        idle()
        return home.page<ProfileFragment>().requireView()
    }

    /** A link of the profile page; returns the page it opens. */
    private inline fun <reified F : Fragment> HomeActivity.openFromProfile(id: Int): F {
        // Always goes through the profile tab first, so the link is clicked on the profile page
        // even if another page is showing.
        openProfile(this).find<View>(id).performClick()
        idle()
        return page<F>()
    }

    private fun RecyclerView.clickRow(row: Int) {
        // Throws if the row has no view holder yet, which happens when the list has not been laid
        // out with that row bound.
        findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        idle()
    }

    @Test
    fun profileShowsUserOptionsSheetLinksAndSignOut() {
        signIn()
        // With fine location already granted, tapping detect goes straight to looking up the
        // address instead of asking for permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val home = start(HomeActivity::class.java)
        // a signed-in user is asked for role and city when home starts
        val sheet = home.optionsSheet!!.requireView()
        // The role is set before the address arrives; confirm later saves both the role and the
        // picked province.
        sheet.find<RadioGroup>(R.id.roleGroup).check(R.id.radioButtonLessor)
        sheet.find<View>(R.id.detectLocationText).performClick()
        idle()
        // The spinner shows while the app waits for an address.
        assertEquals(View.VISIBLE, sheet.find<View>(R.id.progressBar).visibility)
        // Play services' fused client never answers here: the address is handed where the app takes it.
        // One that names no province leaves the picker as it is.
        home.locationListener!!.onAddressSelected(Address(Locale("vi", "VN")).apply { setAddressLine(0, "Bạch Đằng") })
        assertEquals(View.GONE, sheet.find<View>(R.id.progressBar).visibility)
        assertEquals(0, sheet.find<NumberPicker>(R.id.numberPicker).value)
        home.locationListener!!.onAddressSelected(Address(Locale("vi", "VN")).apply {
            // The test expects the "Thành phố " prefix of adminArea to be matched away: this
            // address moves the picker to index 2 and is saved as province Đà Nẵng.
            adminArea = "Thành phố Đà Nẵng"; latitude = 16.06; longitude = 108.22; setAddressLine(0, "Bạch Đằng, Hải Châu")
        })
        assertEquals(View.GONE, sheet.find<View>(R.id.progressBar).visibility)
        assertEquals(2, sheet.find<NumberPicker>(R.id.numberPicker).value)
        sheet.find<View>(R.id.confirmButton).performClick()
        // Confirm saves through the server, so the test polls the stored user until the new role
        // appears instead of idling once.
        waitUntil { preferences.getUser().userType == "lessor" }
        assertEquals("Đà Nẵng", preferences.getUser().provinceName)

        val profile = openProfile(home)
        assertEquals(2, home.pageIndex)
        // Chủ nhà is the label shown for the lessor role chosen above.
        assertEquals(listOf("Nguyen Van An", "Đà Nẵng", "Chủ nhà"), listOf(R.id.nameText, R.id.provinceText, R.id.userTypeText).map { profile.text(it) })
        // Each pair is a profile link and the pager index it opens: my rooms 7, info 6, avatar 8,
        // favourites 5. Pressing back must return to the profile at index 2 before the next link
        // is tried.
        for ((link, page) in listOf(R.id.myPostButton to 7, R.id.infoButton to 6, R.id.avatarImage to 8, R.id.favoriteButton to 5)) {
            home.page<ProfileFragment>().requireView().find<View>(link).performClick()
            idle()
            assertEquals(page, home.pageIndex)
            home.onBackPressed()
            idle()
            assertEquals(2, home.pageIndex)
        }
        // The ProfileFragment's view is looked up again here rather than reused from openProfile.
        home.page<ProfileFragment>().requireView().find<View>(R.id.signOutButton).performClick()
        idle()
        // Sign-out clears the token to an empty string and leaves no valid user, and the pager
        // moves to index 4.
        assertEquals("", preferences.getToken())
        assertFalse(preferences.getUser().isValid())
        assertEquals(4, home.pageIndex)
    }

    @Test
    fun sheetFromProfileWithRefusedLocationRefreshesLabels() {
        // No location permission is granted in this test, so tapping detect ends in a permission
        // request.
        signIn()
        val home = start(HomeActivity::class.java)
        // The sheet shown on start is dismissed so the profile's own addressButton can open a
        // second sheet.
        home.optionsSheet!!.dismiss()
        val profile = openProfile(home)
        // Before any choice, the province label shows the selected_country string and the role
        // label shows the renter default, Người thuê.
        assertEquals(app.getString(R.string.selected_country), profile.text(R.id.provinceText))
        assertEquals("Người thuê", profile.text(R.id.userTypeText))
        profile.find<View>(R.id.addressButton).performClick()
        idle()
        val sheet = home.page<ProfileFragment>().bottomSheet!!.requireView()
        sheet.find<View>(R.id.detectLocationText).performClick()
        // the user refuses the location permission
        home.onRequestPermissionsResult(9999, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        // Refusal hides the spinner, shows LocationPermissionDialog and leaves the picker at index
        // 0.
        assertEquals(View.GONE, sheet.find<View>(R.id.progressBar).visibility)
        assertTrue(ShadowDialog.getLatestDialog() is LocationPermissionDialog)
        assertEquals(0, sheet.find<NumberPicker>(R.id.numberPicker).value)
        // The province is picked by hand instead; the test expects index 1 to be saved as Hồ Chí
        // Minh.
        sheet.find<NumberPicker>(R.id.numberPicker).value = 1
        sheet.find<RadioGroup>(R.id.roleGroup).check(R.id.radioButtonLessor)
        sheet.find<View>(R.id.confirmButton).performClick()
        // The profile labels refresh only after the server accepts the update, so the test polls
        // the label text.
        waitUntil { profile.text(R.id.provinceText) == "Hồ Chí Minh" }
        assertEquals("Chủ nhà", profile.text(R.id.userTypeText))
        assertEquals("Cập nhật thành công.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun editProfileWithPickedAvatar() {
        val user = signIn()
        // Granting read access lets the avatar tap open the content picker directly.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val home = start(HomeActivity::class.java)
        val edit = home.openFromProfile<EditProfileFragment>(R.id.avatarImage).requireView()
        assertEquals(8, home.pageIndex)
        // The stored name Nguyen Van An is split at its last space: Nguyen Van goes to the
        // first-name field and An to the last-name field.
        assertEquals(listOf(user.email, "Nguyen Van", "An", "0901234567"), listOf(R.id.email, R.id.firstName, R.id.lastName, R.id.phone).map { edit.text(it) })
        assertEquals(listOf("Họ", "Tên"), listOf(R.id.firstName, R.id.lastName).map { edit.find<TextView>(it).hint.toString() })
        edit.find<View>(R.id.user_avatar).performClick()
        // The picker is started for a result, so the shadow records it with the request needed to
        // answer it.
        val picker = shadowOf(home).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        val photo = File(app.cacheDir, "avatar.png")
        // A real 64×64 PNG is written so the picked file can be read and uploaded like a photo.
        photo.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Answers the picker with RESULT_OK and a file Uri, as a gallery app would.
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        edit.find<TextView>(R.id.firstName).text = "Le Thi"
        edit.find<View>(R.id.save_button).performClick()
        // Saving uploads the avatar and updates the profile on the server; the stored avatarUrl
        // stays empty until the reply comes back.
        waitUntil { preferences.getUser().avatarUrl.isNotEmpty() }
        // The first and last names are joined with a space: Le Thi + An gives Le Thi An.
        assertEquals("Le Thi An", preferences.getUser().name)
        assertTrue(preferences.getUser().avatarUrl.startsWith(RentalApi.baseUrl + "uploads/"))
        assertEquals("Cập nhật thông tin thành công.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun editProfileChecksFieldsAndShowsServerRefusal() {
        val user = signIn()
        val home = start(HomeActivity::class.java)
        val edit = home.openFromProfile<EditProfileFragment>(R.id.avatarImage).requireView()
        // Sets both fields and taps save in one step, so each call checks one rule.
        fun save(email: String, lastName: String) {
            edit.find<TextView>(R.id.email).text = email
            edit.find<TextView>(R.id.lastName).text = lastName
            edit.find<View>(R.id.save_button).performClick()
        }
        // Neither local check is awaited: a malformed email and an empty last name are each
        // refused with a toast straight from the click.
        save("khong-phai-email", "An")
        assertEquals(app.getString(R.string.emailkhonghople), ShadowToast.getTextOfLatestToast())
        save(user.email, "")
        assertEquals("Vui lòng nhập tên", ShadowToast.getTextOfLatestToast())
        // This email is well formed and the last name is filled in, so it reaches the server,
        // which reports it as taken; the stored user keeps the old email.
        save("chunha@rentals.example", "An")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Email này đã được sử dụng." }
        assertEquals(user.email, preferences.getUser().email)
    }

    @Test
    fun roomBookmarkedOnItsPageShowsInBookmarks() {
        signIn()
        // Takes the third advert of the server's list and opens its detail page directly, as the
        // lists do.
        val advert = call<AdvertListResponse> { api.getShareRooms(false, 0, 3, it) }.adverts[2]
        val room = start(RoomActivity::class.java, Intent(app, RoomActivity::class.java).putExtra("ARG_ADVERT", advert))
        room.findViewById<View>(R.id.favoriteButton)!!.performClick()
        // The bookmark is saved on the server; the toast appears only once the reply is handled.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Đã lưu tin." }
        val home = start(HomeActivity::class.java)
        val bookmarks = home.openFromProfile<BookmarkFragment>(R.id.favoriteButton)
        // The bookmark page loads from the server, so the test waits for its list to fill.
        waitUntil { bookmarks.bookmarks.isNotEmpty() }
        // Only the room saved above is expected, because the account is new.
        assertEquals(listOf(advert.postId), bookmarks.bookmarks.map { (it as RoomPost).postId })
        bookmarks.requireView().find<RecyclerView>(R.id.favorite_list).clickRow(0)
        // A bookmark row opens the room detail with the same advert under ARG_ADVERT.
        assertEquals(advert.postId, (shadowOf(app).nextStartedActivity.getSerializableExtra("ARG_ADVERT") as RoomPost).postId)
    }

    @Test
    fun myRoomsOpenShareEditAndDeleteAfterConfirmation() {
        signIn()
        for (title in listOf("Phòng trọ Cầu Giấy", "Phòng trọ Ba Đình"))
            // Two rooms are posted before home starts, so My Rooms finds both on its first load.
            call<AdvertResponse> { api.postRoom(PostRequest().apply { this.title = title; price = "2500000"; provinceId = 1 }, it) }
        val home = start(HomeActivity::class.java)
        val list = home.openFromProfile<MyRoomsFragment>(R.id.myPostButton).requireView().find<RecyclerView>(R.id.myRoomsRecycler)
        waitUntil { list.adapter?.itemCount == 2 }
        // Clicks a row to open its options dialog, then picks one option from that dialog.
        fun option(row: Int, id: Int) {
            list.clickRow(row)
            ShadowDialog.getLatestDialog().findViewById<View>(id)!!.performClick()
            idle()
        }
        option(0, R.id.optionView)
        val opened = shadowOf(app).nextStartedActivity
        // Row 0 is Ba Đình, which was posted second, so the list shows the later post first.
        assertEquals("Phòng trọ Ba Đình", (opened.getSerializableExtra("ARG_ADVERT") as RoomPost).title)
        // sharing is on the room's own page
        start(RoomActivity::class.java, opened).findViewById<View>(R.id.optionsButton)!!.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.optionShare)!!.performClick()
        val share = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Phòng trọ Ba Đình"))

        option(0, R.id.optionEdit)
        val edit = shadowOf(app).nextStartedActivity
        assertEquals(PostRoomActivity::class.java.name, edit.component!!.className)
        assertEquals("Phòng trọ Ba Đình", (edit.getSerializableExtra("EDIT_ROOM") as RoomPost).title)

        option(1, R.id.optionDelete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(2, list.adapter!!.itemCount)
        // Rows are deleted from the bottom, 1 then 0; after each confirm, the count drops to the
        // row index that was just removed.
        for (left in listOf(1, 0)) {
            option(left, R.id.optionDelete)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitUntil { list.adapter!!.itemCount == left }
            assertEquals("Đã xoá tin đăng.", ShadowToast.getTextOfLatestToast())
        }
        // The deletes reach the server, not just the list: the account's own adverts come back
        // empty.
        assertEquals(emptyList<RoomPost>(), call<AdvertListResponse> { api.getMyAdvert(it) }.adverts)
        val empty = home.page<MyRoomsFragment>().requireView().find<TextView>(R.id.myRoomsEmptyText)
        assertEquals(View.VISIBLE to app.getString(R.string.my_room_empty), empty.visibility to empty.text.toString())
    }

    @Test
    fun freshUserHasNoBookmarksAndNoRooms() {
        signIn()
        val home = start(HomeActivity::class.java)
        val bookmarks = home.openFromProfile<BookmarkFragment>(R.id.favoriteButton).requireView()
        // Both pages load from the server before showing their empty text, so visibility is
        // polled.
        waitUntil { bookmarks.find<View>(R.id.no_items_info).visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.book_mark_empty), bookmarks.text(R.id.no_items_info))
        // Back returns to the profile, and openFromProfile reopens it through the account tab
        // anyway.
        home.onBackPressed()
        val rooms = home.openFromProfile<MyRoomsFragment>(R.id.myPostButton).requireView()
        waitUntil { rooms.find<View>(R.id.myRoomsEmptyText).visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.my_room_empty), rooms.text(R.id.myRoomsEmptyText))
    }
}
