package com.allatix.rentforroms

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import standin.server.RentalStandInServer

/** Starts the stand-in server once and points the app at it. */
fun startServer(): RentalStandInServer = RentalStandInServer.startForApp()

/**
 * Runs the main looper until the condition holds: server replies arrive on OkHttp's threads and are
 * handed to the main thread, as on a device.
 */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
        Thread.sleep(20)
    }
}
