/*
 * Acts as a base activity that sets up an API client, preferences, a loading dialog, toasts,
 * keyboard hiding and an interstitial ad. Assigning locationListener starts a location chain. That
 * chain checks the location service and permissions, then reads the last known location. It
 * reverse-geocodes that location on a new thread, then hands the Address, or null, back on the UI
 * thread. onCreate has to run first, because fusedLocationClient and interstitialAd are lateinit
 * and only assigned there.
 */
package app.auth

import android.Manifest
import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Address
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import c.c.a.nav.AddressCallback
import app.network.RentalApi
import com.allatix.rentforroms.R
import com.allatix.rentforroms.ui.AddressSelectionListener
import com.allatix.rentforroms.ui.LocationPermissionDialog
import com.allatix.rentforroms.utils.AppPreferences
import com.allatix.rentforroms.utils.RentalUtils
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices

open class BaseActivity : AppCompatActivity() {
    /**
     * A default instance exists so the property is never null, and onCreate replaces it with one
     * built by init(applicationContext).
     */
    var apiService: RentalApi = RentalApi()
        private set

    private var loadingDialog: Dialog? = null
    /**
     * Every assignment, including null, starts requestLocation; with a null listener the outcomes
     * are dropped by the safe calls.
     */
    var locationListener: AddressSelectionListener? = null
        set(listener) {
            field = listener
            requestLocation()
        }
    /**
     * This same code is checked in onRequestPermissionsResult to pick out the answer to the
     * request below.
     */
    private val locationRequestCode = 9999
    private lateinit var interstitialAd: InterstitialAd
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    var preferences: AppPreferences = AppPreferences()
        private set

    /**
     * When location is off or no last location exists, the listener gets null plus a toast. When
     * permission is missing, the flow pauses and resumes in onRequestPermissionsResult.
     */
    private fun requestLocation() {
        if (!RentalUtils.isLocationEnabled(this)) {
            locationListener?.onAddressSelected(null)
            showToast(getString(R.string.can_find_location))
            return
        }

        // The permission request is made only when neither fine nor coarse location is granted;
        // either one is enough to go on.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                    ),
                    locationRequestCode,
            )
            return
        }

        // lastLocation can be null, for example when the device has no cached fix.
        fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
            if (location == null) {
                locationListener?.onAddressSelected(null)
                showToast(getString(R.string.can_find_location))
            } else {
                resolveAddress(location)
            }
        }
    }

    private fun resolveAddress(location: Location) {
        // A new thread is started for each request, so the lookup in RentalUtils.getAddress is not
        // run on the calling thread.
        val thread = Thread { reverseGeocode(location) }
        thread.start()
    }

    private fun reverseGeocode(location: Location) {
        RentalUtils.getAddress(
                this,
                location.latitude, location.longitude,
                object : AddressCallback {
                    override fun onAddressFound(address: Address?) {
                        postAddressToUi(address)
                    }
                })
    }

    private fun postAddressToUi(address: Address?) {
        // The listener and toast are reached only through runOnUiThread, whatever thread the
        // geocoding callback uses.
        runOnUiThread { applyAddress(address) }
    }

    private fun applyAddress(address: Address?) {
        if (address == null) {
            showToast(getString(R.string.can_find_location))
        }
        // A null address is still passed on after the toast, so the listener is told the lookup
        // ended.
        locationListener?.onAddressSelected(address)
    }

    fun showLoadingDialog() {
        if (isFinishing) {
            return
        }

        // The dialog has no title, a transparent window background and the hub_view layout, and
        // loadingDialog holds the last one shown.
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (dialog.window != null) {
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        dialog.setContentView(R.layout.hub_view)
        dialog.show()
        loadingDialog = dialog
    }

    fun dismissLoadingDialog() {
        // A finishing activity still closes its dialog; only a destroyed one has no window left.
        if (isDestroyed) {
            return
        }

        // The dialog is dismissed only while it is showing, and the reference is cleared either
        // way.
        if (loadingDialog != null && loadingDialog!!.isShowing) {
            loadingDialog!!.dismiss()
        }

        loadingDialog = null
    }

    fun showToast(message: String?) {
        // Null or empty messages and finishing activities produce no toast.
        if (isFinishing || message == null || message.isEmpty()) {
            return
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // The token comes from the decor view's root, so this does not depend on which view has
        // focus.
        imm.hideSoftInputFromWindow(window.decorView.rootView.windowToken, 0)
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes get only the default handling from super.
        if (requestCode == locationRequestCode) {
            try {
                // Either fine or approximate location is enough.
                if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
                    requestLocation()
                } else {
                    // The listener hears about the denial before the finishing check, so a
                    // finishing activity still reports null but shows no dialog.
                    locationListener?.onAddressSelected(null)

                    if (isFinishing) {
                        return
                    }

                    val dialog =
                            LocationPermissionDialog(
                                    this,
                                    getString(R.string.enablelocation)
                            )
                    dialog.show()
                }
            } catch (ex: SecurityException) {
                showToast(getString(R.string.can_find_location))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        apiService = RentalApi().init(applicationContext)
        preferences = AppPreferences().init(applicationContext)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.navigationBarColor = ContextCompat.getColor(this, R.color.main)
        }

        // This must be assigned before requestLocation reaches lastLocation, or the lateinit
        // access throws.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        // The ad is created without a unit ID, which loadInterstitialAd sets before loading.
        interstitialAd = InterstitialAd(this)
    }

    /**
     * The return value tells the caller whether an ad was actually shown, so it can carry on
     * without one.
     */
    fun showInterstitialAd(): Boolean {
        if (interstitialAd.isLoaded) {
            interstitialAd.show()
            return true
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.")
            return false
        }
    }

    fun loadInterstitialAd() {
        interstitialAd.setAdUnitId(getString(R.string.adsFullscreenID))
        interstitialAd.loadAd(AdRequest.Builder().build())
        // The listener is set after the first loadAd; onAdClosed loads a fresh ad so a later
        // showInterstitialAd can succeed.
        interstitialAd.setAdListener(
                object : AdListener() {
                    override fun onAdClosed() {
                        interstitialAd.loadAd(AdRequest.Builder().build())
                    }

                    override fun onAdLoaded() {
                        super.onAdLoaded()
                    }
                }
        )
    }
}
