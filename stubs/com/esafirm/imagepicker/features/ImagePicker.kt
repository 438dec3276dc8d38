// Stand-in for the esafirm image picker (com.esafirm.imagepicker), which the package registry does
// not serve. Instead of its own gallery screen it opens the system's image chooser
// (ACTION_GET_CONTENT, image/*, multiple when more than one is allowed) with REQUEST_CODE, and
// getImages turns the result (data / clipData URIs) into Image objects, at most the limit asked.
// A content:// image is copied into the app's cache dir so it has a file path.
package com.esafirm.imagepicker.features

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import com.esafirm.imagepicker.model.Image
import java.io.File

class ImagePicker private constructor(private val activity: Activity) {

    private var limit = Int.MAX_VALUE
    private var title: String? = null

    fun limit(max: Int) = apply { limit = max }

    fun single() = apply { limit = 1 }

    /** Shown as the chooser's title where the system chooser supports one. */
    fun toolbarImageTitle(title: String) = apply { this.title = title }

    // The system chooser draws its own screen, so theme, arrow colour and done text have no effect.
    fun theme(themeResId: Int) = this

    fun toolbarArrowColor(color: Int) = this

    fun toolbarDoneButtonText(text: String) = this

    fun start() {
        pickedLimit = limit
        appContext = activity.applicationContext
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, limit > 1)
        title?.let { intent.putExtra(Intent.EXTRA_TITLE, it) }
        activity.startActivityForResult(intent, REQUEST_CODE)
    }

    companion object {
        const val REQUEST_CODE = 100

        /** Limit and context of the last start(), read when its result arrives. */
        private var pickedLimit = Int.MAX_VALUE
        private var appContext: Context? = null

        @JvmStatic
        fun create(activity: Activity) = ImagePicker(activity)

        @JvmStatic
        fun shouldHandle(requestCode: Int, resultCode: Int, data: Intent?) =
            requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null

        @JvmStatic
        fun getImages(data: Intent?): ArrayList<Image> {
            val uris = ArrayList<Uri>()
            data?.clipData?.let { clip -> for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let { uris.add(it) } }
            data?.data?.let { if (it !in uris) uris.add(it) }
            val images = ArrayList<Image>()
            for (uri in uris) {
                if (images.size >= pickedLimit) break
                toImage(uri)?.let { images.add(it) }
            }
            return images
        }

        private fun toImage(uri: Uri): Image? {
            val path: String
            val name: String
            if (uri.scheme == null || uri.scheme == "file") {
                path = uri.path ?: return null
                name = File(path).name
            } else {
                val context = appContext ?: return null
                name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment ?: "image"
                val dir = File(context.cacheDir, "picked").apply { mkdirs() }
                val file = File.createTempFile("img", "_" + name.replace('/', '_'), dir)
                context.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } } ?: return null
                path = file.absolutePath
            }
            return Image(uri.lastPathSegment?.toLongOrNull() ?: path.hashCode().toLong(), name, path)
        }
    }
}
