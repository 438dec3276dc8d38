/*
 * Base activity that lets subclasses open an image picker and receive the chosen images through a
 * LocationsLoadedListener. openImagePicker stores the limit and the listener, then checks storage
 * permission. If the permission has to be requested, onRequestPermissionsResult either reopens the
 * picker with the stored values once access is granted, or shows a LocationPermissionDialog when
 * it is refused. Picked images come back in onActivityResult and reach the listener only when the
 * list is non-empty.
 */
package app.auth

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.allatix.rentforroms.post.views.LocationsLoadedListener
import com.allatix.rentforroms.ui.LocationPermissionDialog
import com.esafirm.imagepicker.features.ImagePicker
import com.esafirm.imagepicker.model.Image
import com.allatix.rentforroms.R

open class PhotoPickerActivity : BaseActivity() {

    private val imageRequestCode = 100
    /**
     * Tags the storage request so that onRequestPermissionsResult can pick out its answer.
     */
    private val permissionRequestCode = 101
    /**
     * Limit and listener are kept so the picker can reopen with the same settings once permission
     * is granted.
     */
    private var limit: Int = 0
    private var imageListener: LocationsLoadedListener? = null

    //ImageGallery
    private fun addImages(images: ArrayList<Image>) {
        // An empty selection is dropped without calling the listener.
        if (images.isNotEmpty()) {
            imageListener?.onLocationsLoaded(images)
        }
    }

    /**
     * This is not a pure check. On API 23 and above without READ_EXTERNAL_STORAGE, it also fires
     * the runtime request and returns false, so the caller has to wait for
     * onRequestPermissionsResult. Below API 23 it always returns true.
     */
    fun hasStoragePermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true
            }
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), permissionRequestCode)
            return false
        } else {
            return true
        }
    }

    fun openImagePicker(listener: LocationsLoadedListener?, max: Int) {
        limit = max
        imageListener = listener
        if (hasStoragePermission()) {
            val pickerBuilder = ImagePicker.create(this).limit(max)
                    .toolbarArrowColor(ContextCompat.getColor(this, R.color.white))
                    .theme(R.style.AppTheme)
            // A max of 1 switches to single-pick mode with the done and choose_avatar toolbar
            // texts. Any other value opens multi-select capped at max.
            if (max == 1) {
                pickerBuilder.toolbarDoneButtonText(getString(com.allatix.rentforroms.R.string.done))
                pickerBuilder.toolbarImageTitle(getString(com.allatix.rentforroms.R.string.choose_avatar))
                pickerBuilder.single()
            }
            pickerBuilder.start()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // shouldHandle decides whether this result came from the picker. Any other result is left
        // to the super call above.
        if (ImagePicker.shouldHandle(requestCode, resultCode, intent)) {
            val images = ImagePicker.getImages(intent)
            addImages(images)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // A grant on the storage request reopens the picker with the saved listener and limit. An
        // empty grantResults, as Android delivers when the request is interrupted, fails this test
        // and falls to the branch below, which shows the dialog.
        if (requestCode == permissionRequestCode && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Permission has been granted
            openImagePicker(imageListener, limit)
        }
        else if (requestCode == imageRequestCode || requestCode == permissionRequestCode) {
            // Skips the dialog once the activity is finishing, because attaching a new window to
            // it would fail.
            if (isFinishing)
                return
            val message = getString(com.allatix.rentforroms.R.string.tuchoitruycapanh)
            LocationPermissionDialog(this, message).show()
        }
    }
}
