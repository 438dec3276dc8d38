package com.allatix.rentforroms

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import c.c.a.nav.EventType
import c.c.a.nav.NavigationEvent
import com.allatix.rentforroms.activitis.SignInActivity
import com.allatix.rentforroms.activitis.TutorialActivity
import com.allatix.rentforroms.alert.MyFirebaseMessagingService
import com.allatix.rentforroms.features.HomeActivity
import com.allatix.rentforroms.features.ImageActivity
import com.allatix.rentforroms.features.NotificationActivity
import com.allatix.rentforroms.fragments.ArticlesFragment
import com.allatix.rentforroms.utils.AppPreferences
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.RemoteMessage
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowToast

/** Tutorial, articles, info page, request-login page, push message, photo list. */
@RunWith(RobolectricTestRunner::class)
class PagesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val preferences = AppPreferences().init(app)
    private val homes = ArrayList<ActivityController<HomeActivity>>()

    @Before
    fun server() {
        startServer()
    }

    @After
    fun close() = homes.forEach { runCatching { it.pause().stop().destroy() } }

    private fun home(): HomeActivity {
        preferences.hideTerms()
        return Robolectric.buildActivity(HomeActivity::class.java).also { homes.add(it) }.setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun next() = shadowOf(app).nextStartedActivity
    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private fun tutorial(): Pair<TutorialActivity, ViewPager> {
        val activity = Robolectric.buildActivity(TutorialActivity::class.java).setup().get()
        return activity to activity.findViewById<ViewPager>(R.id.pager)!!
    }

    @Test
    fun tutorialStartOnLastPageOpensSignInAsStartScreen() {
        val (activity, pager) = tutorial()
        val titles = listOf(R.string.title1, R.string.title2, R.string.title3, R.string.title4).map(app::getString)
        assertEquals(4, pager.adapter!!.count)
        for (page in 0..3) {
            pager.setCurrentItem(page, false)
            idle()
            assertEquals(titles[page], currentPageTitle(pager))
            assertEquals(if (page == 3) View.VISIBLE else View.GONE, activity.findViewById<View>(R.id.btnStart)!!.visibility)
        }
        activity.findViewById<View>(R.id.btnStart)!!.performClick()
        val signIn = next()
        assertEquals(SignInActivity::class.java.name, signIn.component!!.className)
        assertTrue(signIn.getBooleanExtra("IS_START", false))
        assertTrue(activity.isFinishing)
        assertTrue(preferences.isTutorialShown())
    }

    private fun currentPageTitle(pager: ViewPager): String {
        val adapter = pager.adapter as androidx.fragment.app.FragmentPagerAdapter
        val fragment = adapter.instantiateItem(pager, pager.currentItem) as androidx.fragment.app.Fragment
        return fragment.requireView().text(R.id.tvTutorialTitle)
    }

    @Test
    fun tutorialPageKeepsItsTextWhenTurned() {
        val controller = Robolectric.buildActivity(TutorialActivity::class.java).setup()
        controller.recreate()
        idle()
        assertEquals(app.getString(R.string.title1), currentPageTitle(controller.get().findViewById<ViewPager>(R.id.pager)!!))
    }

    @Test
    fun tutorialSkipAppearsAfterFirstPageAndGoesHome() {
        val (activity, pager) = tutorial()
        val skip = activity.findViewById<View>(R.id.btnSkip)!!
        assertEquals(View.GONE, skip.visibility)
        pager.setCurrentItem(1, false)
        idle()
        assertEquals(View.VISIBLE, skip.visibility)
        skip.performClick()
        assertEquals(HomeActivity::class.java.name, next().component!!.className)
        assertTrue(activity.isFinishing)
        assertTrue(preferences.isTutorialShown())
    }

    @Test
    fun articlesOpenInCustomTab() {
        val activity = home()
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation)!!.selectedItemId = R.id.navArticles
        assertEquals(9, activity.findViewById<ViewPager>(R.id.viewPager)!!.currentItem)
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<ArticlesFragment>().single()
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.rooms_list)!!
        waitUntil { list.adapter!!.itemCount == 3 }
        assertEquals(app.getString(R.string.article_title), fragment.requireView().text(R.id.toolbar_title))
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val row = adapter.createViewHolder(list, 2).also { adapter.bindViewHolder(it, 0) }.itemView
        assertEquals("Kinh nghiệm thuê phòng trọ cho sinh viên", row.text(R.id.tvTitle))
        row.performClick()                                   // no browser on the device yet
        assertEquals(null, next())
        assertEquals(app.getString(R.string.action_not_available), ShadowToast.getTextOfLatestToast())

        val chrome = ComponentName("com.android.chrome", "org.chromium.chrome.browser.customtabs.CustomTabsConnectionService")
        shadowOf(app.packageManager).addServiceIfNotPresent(chrome)
        shadowOf(app.packageManager).addIntentFilterForService(chrome, IntentFilter("android.support.customtabs.action.CustomTabsService"))
        row.performClick()
        val tab = next()
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals("https://rooms.example/bai-viet/kinh-nghiem-thue-phong-tro?hidetoolbar=1", tab.dataString)
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))
    }

    @Test
    fun infoPageSendsMailAndOpensLinks() {
        val activity = home()
        EventBus.getDefault().post(NavigationEvent(EventType.INFO))
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)!!
        assertEquals(6, pager.currentItem)
        val info = activity.supportFragmentManager.fragments.first { it is com.allatix.rentforroms.fragments.InfoFragment }.requireView()
        assertEquals(app.getString(R.string.info_title), info.text(R.id.titleText))
        info.findViewById<View>(R.id.feedbackButton)!!.performClick()
        val chooser = next()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("message/rfc822", mail.type)
        assertArrayEquals(arrayOf("feedback@developer.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        for ((id, url) in listOf(R.id.rateButton to "https://play.google.com/store/apps/details?id=com.example.rentals",
            R.id.websiteButton to "https://rentals.example", R.id.moreAppsButton to "https://developer.example/apps",
            R.id.developerButton to "https://developer.example")) {
            info.findViewById<View>(id)!!.performClick()
            next().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals(url, it.dataString) }
        }
        info.findViewById<View>(R.id.shareButton)!!.performClick()
        assertTrue(next().getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://rentals.example"))
        info.findViewById<View>(R.id.backButton)!!.performClick()
        assertEquals(2, pager.currentItem)
    }

    @Test
    fun accountPageAsksSignedOutUserToSignIn() {
        val activity = home()
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation)!!.selectedItemId = R.id.navAccount
        assertEquals(4, activity.findViewById<ViewPager>(R.id.viewPager)!!.currentItem)
        val page = activity.supportFragmentManager.fragments.first { it is com.allatix.rentforroms.fragments.RequestLoginFragment }.requireView()
        assertEquals("", page.text(R.id.toolbarTitle))
        page.findViewById<View>(R.id.loginButton)!!.performClick()
        val signIn = next()
        assertEquals(SignInActivity::class.java.name, signIn.component!!.className)
        assertFalse(signIn.getBooleanExtra("IS_START", true))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun pushMessageBecomesNotificationOpeningPromotion() {
        val image = startServer().baseUrl + "uploads/bai-viet.png"
        fun push(text: String, href: String, body: String) = Robolectric.setupService(MyFirebaseMessagingService::class.java)
            .onMessageReceived(RemoteMessage(Bundle().apply {
                putString("from", "sender"); putString("gcm.n.e", "1")
                putString("gcm.n.title", "Khuyến mãi"); putString("gcm.n.body", text)
                putString("href", href); putString("body", body); putString("image", image)
            }))
        push("Giảm phí tháng trước", "https://rentals.example/cu", "Đã hết hạn")
        // A second push while the first is unread takes its place, and opens its own promotion.
        push("Đăng tin miễn phí", "https://rentals.example/khuyen-mai", "Miễn phí đăng tin tháng này")
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Khuyến mãi", shadowOf(notification).contentTitle)
        assertEquals("Đăng tin miễn phí", shadowOf(notification).contentText)
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(NotificationActivity::class.java.name, open.component!!.className)

        val activity = Robolectric.buildActivity(NotificationActivity::class.java, open).setup().get()
        assertEquals("Miễn phí đăng tin tháng này", activity.window.decorView.text(R.id.bodyText))
        val picture = activity.findViewById<ImageView>(R.id.notifyImage)!!
        waitUntil { picture.drawable is TransitionDrawable || picture.drawable is BitmapDrawable }
        activity.findViewById<View>(R.id.openLinkButton)!!.performClick()
        assertEquals("https://rentals.example/khuyen-mai", next().dataString)
    }

    @Test
    fun photoListShowsTwentyPhotos() {
        val activity = Robolectric.buildActivity(ImageActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)!!
        assertEquals(20, list.adapter!!.itemCount)
        assertTrue((list.getChildAt(0) as ImageView).drawable != null)
    }
}
