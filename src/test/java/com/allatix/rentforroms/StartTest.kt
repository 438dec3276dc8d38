package com.allatix.rentforroms

import android.os.Looper
import com.allatix.rentforroms.activitis.TutorialActivity
import com.allatix.rentforroms.activitis.WelcomeActivity
import com.allatix.rentforroms.features.HomeActivity
import com.allatix.rentforroms.utils.AppPreferences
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
}
