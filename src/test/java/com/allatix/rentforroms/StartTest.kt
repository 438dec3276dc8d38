package com.allatix.rentforroms

import android.os.Looper
import com.allatix.rentforroms.activitis.TutorialActivity
import com.allatix.rentforroms.activitis.WelcomeActivity
import com.allatix.rentforroms.features.HomeActivity
import com.allatix.rentforroms.utils.AppPreferences
import app.model.LoginResponse
import app.model.User
import app.network.RentalApi
import c.c.a.nav.ResultCallback
import org.robolectric.shadows.ShadowToast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()
    private val preferences = AppPreferences().init(app)

    @Before
    fun server() {
        startServer()
    }

    private fun nextScreenAfterSplash(): String {
        val splash = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        waitUntil { preferences.getSavedAddress().provinces.isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(splash.isFinishing)
        return shadowOf(app).nextStartedActivity.component!!.className
    }

    @Test
    fun firstRunSavesProvincesAndOpensTutorial() {
        assertEquals(TutorialActivity::class.java.name, nextScreenAfterSplash())
    }

    @Test
    fun shownTutorialLeadsHome() {
        preferences.markTutorialShown()
        assertEquals(HomeActivity::class.java.name, nextScreenAfterSplash())
    }

    @Test
    fun storedTokenReloadsProfile() {
        var login: LoginResponse? = null
        RentalApi().init(app).register("u${System.nanoTime()}@x.vn", "pw123456", "pw123456", "Lê Thị Hoa", "0900000001",
            object : ResultCallback<LoginResponse> {
                override fun onSuccess(result: LoginResponse) { login = result }
                override fun onError(message: String) = throw AssertionError(message)
            })
        waitUntil { login != null }
        preferences.saveToken(login!!.token)
        preferences.saveUser(User().apply { id = login!!.user!!.id; firstName = "Tên cũ" })
        nextScreenAfterSplash()
        waitUntil { preferences.getUser().firstName == "Lê Thị" }
        assertEquals(login!!.user!!.email, preferences.getUser().email)
    }

    @Test
    fun staleTokenKeepsSavedUserAndSaysWhy() {
        preferences.saveToken("stale")
        preferences.saveUser(User().apply { id = 7; firstName = "Tên cũ" })
        nextScreenAfterSplash()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Phiên đăng nhập không hợp lệ, vui lòng đăng nhập lại.", ShadowToast.getTextOfLatestToast())
        assertEquals("Tên cũ", preferences.getUser().firstName)
    }
}
