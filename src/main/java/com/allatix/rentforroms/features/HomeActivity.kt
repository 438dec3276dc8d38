/*
 * Hosts the main screen, a SwipeViewPager filled by MainPagerAdapter. The bottom navigation,
 * EventBus NavigationEvents and the back key all change pages through openPage. The activity
 * subscribes to EventBus in onCreate and unsubscribes in onDestroy. On launch, a stored token and
 * valid user bring up an OptionsSheet of saved provinces. Picking a location there sends the
 * settings to apiService and saves the returned user, and pages read shareRoomMode through
 * isShareRoomMode.
 */
package com.allatix.rentforroms.features

import android.content.DialogInterface
import android.location.Address
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import app.ViewIds
import app.adapter.MainPagerAdapter
import app.auth.PhotoPickerActivity
import c.c.a.nav.EventType
import c.c.a.nav.NavigationEvent
import c.c.a.nav.ResultCallback
import app.model.LoginResponse

import com.allatix.rentforroms.R
import com.allatix.rentforroms.ui.AddressSelectionListener
import com.allatix.rentforroms.ui.OptionsHost
import com.allatix.rentforroms.ui.OptionsSheet
import com.allatix.rentforroms.ui.SwipeViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeActivity : PhotoPickerActivity(), BottomNavigationView.OnNavigationItemSelectedListener, OptionsHost {

    private var signedIn = false
    lateinit var adapter: MainPagerAdapter
    /**
     * When true, the next openPage call is swallowed and the flag is cleared, so it blocks exactly
     * one navigation.
     */
    private var supressNavigation = false
    var optionsSheet : OptionsSheet? = null
    /**
     * Records the last page passed to openPage; back handling reads the pager's currentItem
     * instead.
     */
    private var currentPage = 0
    private var shareRoomMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        // MAIN-mode events posted from other threads are queued on the main thread, so they are
        // handled after onCreate has assigned adapter.
        EventBus.getDefault().register(this)

        findViewById<BottomNavigationView>(ViewIds.bottomNavigation).run {
            setOnNavigationItemSelectedListener(this@HomeActivity)
        }

        restoreUserState()
        loadInterstitialAd()

        adapter = MainPagerAdapter(supportFragmentManager)
        findViewById<SwipeViewPager>(ViewIds.viewPager).adapter = adapter
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: NavigationEvent) {

        // Maps each event to a page index. For example, SEARCH opens 3, FAVORITE 5 and ONBACKHOME
        // 0, and unlisted actions are ignored.
        when(event.action){
            EventType.SIGNIN -> {
                signedIn = true
            }
            EventType.SIGNOUT -> {
                openPage(4)
            }
            EventType.SEARCH -> {
                openPage(3)
            }
            EventType.FAVORITE -> {
                openPage(5)
            }
            EventType.INFO -> {
                openPage(6)
            }
            EventType.MYPOST -> {
                openPage(7)
            }
            EventType.EDITPRO -> {
                openPage(8)
            }
            EventType.ONBACKINFO ->{
                openPage(2)
            }
            EventType.JUSTIN -> {
                // JUSTIN and SHARE_ROOM open the same page 1. They differ only in shareRoomMode,
                // which is set before adapter.notifyDataSetChanged() so the refreshed pages read the new value.
                openPage(1)
                shareRoomMode = false
                adapter.notifyDataSetChanged()
            }
            EventType.SHARE_ROOM -> {
                openPage(1)
                shareRoomMode = true
                adapter.notifyDataSetChanged()
            }
            EventType.ARTICAL -> {
                openPage(9)
            }
            EventType.ONBACKHOME -> {
                openPage(0)
            }
            else -> {}
        }
    }

    private fun openPage(page: Int) {
        if(supressNavigation) {
            supressNavigation = false
            return
        }
        currentPage = page
        adapter
        // Jumps straight to the page without a scroll animation.
        findViewById<SwipeViewPager>(ViewIds.viewPager).setCurrentItem(page, false)
    }

    private fun restoreUserState(){
        // The sheet appears only when both a token is stored and the saved user is valid.
        if(preferences.getToken().isNotEmpty() && preferences.getUser().isValid()) showUserSheet()
    }


    private fun showUserSheet(){
        // Called from onCreate, which already runs on the UI thread, so runOnUiThread executes the
        // block immediately.
        runOnUiThread { showUserSheetNow(this) }
    }

    private fun showUserSheetNow(activity: HomeActivity){
        preferences.getSavedAddress().run {
            // Inside run, provinces belongs to the saved address, and a null or empty list shows
            // no sheet.
            if(provinces?.isNotEmpty() == true){
                activity.optionsSheet = OptionsSheet.newInstance(activity, provinces, activity.preferences.getUser())
                optionsSheet?.show(activity.supportFragmentManager, "")
            }
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        // Matches the tapped item by comparing its title with localized strings, so renaming a
        // string resource changes which item maps to which page.
        item.title.run {
            when {
                this == getString(R.string.nhatro360) -> {
                    openPage(0)
                }
                this == getString(R.string.timkiemhome) -> {
                    openPage(3)
                }
                this == getString(R.string.article_title) -> {
                    openPage(9)
                }
                this == getString(R.string.taikhoan) -> {
                    // The account tab opens page 4 when no token is stored and page 2 otherwise,
                    // the same pages that SIGNOUT and ONBACKINFO open.
                    val page = if(preferences.getToken().isEmpty()) 4 else 2
                    openPage(page)
                }
            }
        }
        // Returning true marks every tapped item as selected, even one whose title matched
        // nothing.
        return true
    }

    override fun onLocationSelected(userType: String, cityId: Int, address: Address?) {
        // The loading dialog is dismissed in both callbacks. The user is saved and the toast shown
        // only when isStatus is true.
        showLoadingDialog()
        apiService.configureUser(cityId, userType, address, object : ResultCallback< LoginResponse > {
            override fun onSuccess(result: LoginResponse) {
                dismissLoadingDialog()
                if(result.isStatus){
                    preferences.saveUser(result.user)
                    showToast(result.message)
                }
            }
            override fun onError(message: String) {
                dismissLoadingDialog()
            }
        })

        // Dismisses the sheet right away, without waiting for the request to finish.
        optionsSheet?.dismiss()
    }


    override fun requestLocation(listener: AddressSelectionListener) {
        this@HomeActivity.locationListener = listener
    }

    fun isShareRoomMode() = shareRoomMode

    override fun onBackPressed() {
        // From pages 9 or 1, back goes to page 0; from pages 5 to 8 it goes to page 2; any other
        // page asks before closing.
        when(findViewById<SwipeViewPager>(ViewIds.viewPager).currentItem) {
            9, 1 -> {
                openPage(0)
            }
            5, 6, 7, 8 -> {
                openPage(2)
            }
            else -> {
                showExitDialog()
            }
        }
    }

    private fun showExitDialog(){
        // "No" only closes the dialog, and "Yes" finishes the activity. getButton returns the
        // button only after show(), which is why the red color is set last.
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.exit_app))
            .setNegativeButton(getString(R.string.no)) { dialog: DialogInterface, id: Int -> }
            .setPositiveButton(getString(R.string.yes)) { dialog: DialogInterface?, id: Int ->
                finish()
            }.show().getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(ContextCompat.getColor(this,R.color.red_color))
    }
}
