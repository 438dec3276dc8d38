package com.allatix.rentforroms.utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import androidx.navigation.NavOptions
import app.model.FilterOption
import app.model.RoomPost
import c.c.a.nav.AddressCallback
import com.allatix.rentforroms.R
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.maps.model.LatLng
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt

object RentalUtils {

    // A banner row follows every this many list rows
    private const val AD_INTERVAL = 10

    /**
     * The last coordinates a posted address resolved to; null when that lookup failed.
     */
    var savedLocation: LatLng? = null
        /**
         * Written only through saveLocation.
         */
        private set

    /**
     * Decodes the image at path so that its longer side is at most maxSize, keeping the aspect
     * ratio; smaller images keep their size. Null when the file cannot be decoded.
     */
    fun resizeBitmap(path: String, maxSize: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        // A missing or undecodable file reports no size, so stop before decoding pixels.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        // Power-of-two subsampling while the decoded image stays at least maxSize
        var sampleSize = 1
        // For example, 4000x3000 with maxSize 1024: 4000/2 = 2000 passes, but 4000/4 = 1000 does
        // not, so sampleSize is 2 and the decode is about 2000x1500.
        while (max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= maxSize) {
            sampleSize *= 2
        }
        val bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sampleSize })
            ?: return null

        // Continuing the example, 1024/2000 = 0.512 gives 1024x768.
        val scale = maxSize.toFloat() / max(bitmap.width, bitmap.height)
        // Already within maxSize: the image is returned as decoded, never enlarged.
        if (scale >= 1f) return bitmap
        // At least one pixel per side, so a very thin image cannot scale to zero.
        val width = max(1, (bitmap.width * scale).roundToInt())
        val height = max(1, (bitmap.height * scale).roundToInt())
        val resized = Bitmap.createScaledBitmap(bitmap, width, height, true)
        // createScaledBitmap can hand back the same bitmap; recycling it then would break the
        // result.
        if (resized !== bitmap) bitmap.recycle()
        return resized
    }

    fun logError(context: Context, endpoint: String, message: String) {
        Log.e("RentalApi", "${context.packageName} $endpoint: $message")
    }

    fun logAnalytics(context: Context, action: String, message: String) {
        Log.d("Analytics", "${context.packageName} $action: $message")
    }

    /**
     * "2019-05-20 14:30:00" from the server becomes "20/05/2019"; text in another format is
     * returned unchanged.
     */
    fun formatDate(date: String): String {
        return try {
            // parse reads only a leading match, so text with extra characters after the date still
            // converts.
            val parsed = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date)
            if (parsed == null) date else SimpleDateFormat("dd/MM/yyyy", Locale.US).format(parsed)
        } catch (e: ParseException) {
            date
        }
    }

    fun isValidEmail(email: String): Boolean {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    fun checkName(name: String): Boolean {
        return name.isNotBlank()
    }

    fun isLocationEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return false
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * Reverse geocodes on the calling thread and passes the first address, or null, to callback.
     */
    fun getAddress(context: Context, latitude: Double, longitude: Double, callback: AddressCallback) {
        var address: Address? = null
        try {
            address = Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1)?.firstOrNull()
        } catch (e: IOException) {
            Log.d("Geocoder", e.message ?: "")
        } catch (e: IllegalArgumentException) {
            Log.d("Geocoder", e.message ?: "")
        }
        // Always called, with null after a failed or empty lookup.
        callback.onAddressFound(address)
    }

    /**
     * Coordinates of the first match for address, or null when nothing matches.
     */
    fun geocode(geocoder: Geocoder, address: String): LatLng? {
        return try {
            geocoder.getFromLocationName(address, 1)?.firstOrNull()?.let { LatLng(it.latitude, it.longitude) }
        } catch (e: IOException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /**
     * Fills the room's coordinates from its address when it has none. Null when they cannot be
     * found.
     */
    fun geocodeAddress(geocoder: Geocoder, room: RoomPost): RoomPost? {
        // Existing coordinates win only when both are present; otherwise the address is looked up.
        if (room.latitude.isNotEmpty() && room.longitude.isNotEmpty()) return room
        // Empty parts are dropped, e.g. "12 Main St", "", "Hanoi" gives "12 Main St, Hanoi".
        val address = listOf(room.address, room.district, room.province).filter { it.isNotEmpty() }.joinToString(", ")
        // On failure the room is left untouched and null returned.
        val location = geocode(geocoder, address) ?: return null
        room.latitude = location.latitude.toString()
        room.longitude = location.longitude.toString()
        return room
    }

    fun saveLocation(location: LatLng?) {
        savedLocation = location
    }

    /**
     * A static map image centred on location with a marker.
     */
    fun buildMapLink(location: LatLng): String {
        val point = "${location.latitude},${location.longitude}"
        return "https://maps.googleapis.com/maps/api/staticmap?center=$point&zoom=16&size=640x320&markers=$point"
    }

    /**
     * Opens directions to address in a maps app or the browser; nothing happens when no app can
     * open them.
     */
    fun openMaps(address: String, context: Context) {
        val intent = Intent(Intent.ACTION_VIEW,
            Uri.parse("https://www.google.com/maps/dir/?api=1&destination=" + Uri.encode(address)))
        // Without this check, startActivity would throw when no app handles the link.
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        }
    }

    fun navOptions(): NavOptions {
        return NavOptions.Builder()
            .setEnterAnim(R.anim.fade_in)
            .setExitAnim(R.anim.slide_out)
            .setPopEnterAnim(R.anim.fade_in)
            .setPopExitAnim(R.anim.slide_out)
            .build()
    }

    /**
     * Puts a banner after every AD_INTERVAL rows of items from start on, among the count rows it
     * held: each banner is added to adViews and its index there goes into items. Banners start
     * loading at once.
     */
    fun fillAdViews(count: Int, start: Int, context: Context, adViews: ArrayList<AdView>, items: ArrayList<Any>) {
        // Each banner shifts later rows by one, hence the step of AD_INTERVAL + 1. With start 0,
        // count 25 and 25 items, banners go to 10 and 21; then 32 is not below 27, so two are
        // added.
        var position = start + AD_INTERVAL
        var added = 0
        // The ceiling count + added grows with each insert. position <= items.size keeps
        // add(position, ...) in range.
        while (position < count + added && position <= items.size) {
            val adView = AdView(context)
            adView.adSize = AdSize.BANNER
            adView.adUnitId = context.getString(R.string.adbannerId)
            adView.loadAd(AdRequest.Builder().build())
            // The row holds an Int index into adViews, not the view itself.
            items.add(position, adViews.size)
            adViews.add(adView)
            added++
            position += AD_INTERVAL + 1
        }
    }

    /**
     * Every amenity a room can list, none selected. Codes are what RoomPost.utilities holds,
     * comma separated.
     */
    fun getUtilityOptions(context: Context): ArrayList<FilterOption> {
        // Order matters: each code is index + 1, so inserting a title renumbers every later code.
        val titles = arrayOf("Wifi", "Chỗ để xe", "Điều hòa", "Nóng lạnh", "WC riêng", "Bếp",
            "Máy giặt", "Tủ lạnh", "Giờ giấc tự do", "An ninh", "Ban công", "Thang máy")
        val options = ArrayList<FilterOption>()
        titles.forEachIndexed { index, title ->
            options.add(FilterOption((index + 1).toString(), title, R.drawable.ic_square))
        }
        return options
    }
}
