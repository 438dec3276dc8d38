package com.allatix.rentforroms

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.allatix.rentforroms.activitis.WelcomeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The README's start command: starts the stand-in server, then the launcher activity, and follows the
 * app from the splash through the tutorial (Skip) to the home feed, printing each screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        println("Stand-in server at " + startServer().baseUrl)
        val splash = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        show(splash)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        var screen = next()
        show(screen)
        screen.findViewById<View>(R.id.btnSkip)?.let {
            it.performClick()
            screen = next()
            runCatching { waitUntil { lists(screen.window.decorView).any { (it.adapter?.itemCount ?: 0) > 0 } } }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            show(screen)
        }
    }

    private fun next(): Activity {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun lists(view: View): List<RecyclerView> = when (view) {
        is RecyclerView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { lists(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun show(activity: Activity) {
        println("== " + activity.javaClass.simpleName)
        texts(activity.window.decorView).forEach { println("   " + it) }
    }
}
