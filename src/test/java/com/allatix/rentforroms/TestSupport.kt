package com.allatix.rentforroms

import android.location.Address
import android.location.Geocoder
import android.os.Looper
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import c.c.a.nav.ResultCallback
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import standin.server.RentalStandInServer

/** Starts the stand-in server once and points the app at it. */
fun startServer(): RentalStandInServer = RentalStandInServer.startForApp()

/** Runs one RentalApi call and returns its answer; a refusal fails with the server's message. */
fun <T> call(request: (ResultCallback<T>) -> Unit): T {
    var answer: Any? = null
    request(object : ResultCallback<T> {
        override fun onError(message: String) { answer = AssertionError(message) }
        override fun onSuccess(result: T) { answer = result }
    })
    waitUntil { answer != null }
    @Suppress("UNCHECKED_CAST")
    return (answer as? AssertionError)?.let { throw it } ?: answer as T
}

/** Runs the layout's refresh listener, as a pull-down of the list does. */
fun SwipeRefreshLayout.pull() =
    (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(this) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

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

/**
 * The device's geocoder as the test sets it (Robolectric's own keeps results per Geocoder, and the app
 * makes a new one per lookup): addresses by the place name asked for, and the address of any
 * coordinates; none set, nothing is found. Use with @Config(shadows = [PlaceGeocoder::class]) and reset()
 * before each test (Robolectric resets only its own shadows).
 */
@Implements(Geocoder::class)
class PlaceGeocoder {
    @Implementation
    fun getFromLocationName(name: String, max: Int, lowLat: Double, lowLng: Double, highLat: Double, highLng: Double,
                            listener: Geocoder.GeocodeListener) = listener.onGeocode(listOfNotNull(places[name]))

    @Implementation
    fun getFromLocation(lat: Double, lng: Double, max: Int): List<Address> = listOfNotNull(here)

    companion object {
        val places = HashMap<String, Address>()
        var here: Address? = null

        fun address(line: String, lat: Double, lng: Double) =
            Address(java.util.Locale("vi")).apply { setAddressLine(0, line); latitude = lat; longitude = lng }

        fun reset() { places.clear(); here = null }
    }
}
