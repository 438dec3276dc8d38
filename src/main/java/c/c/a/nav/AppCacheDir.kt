/*
 * Resolves the app's internal files directory, creates it if it is missing, and exposes it as dir.
 */
package c.c.a.nav

import android.content.Context
import java.io.File

class AppCacheDir(private val context: Context) {
    val dir: File;

    init {
        val appName = context.getString(context.applicationInfo.labelRes)
        dir = context.filesDir
        if (!dir.exists()) {
            dir.mkdirs()
        }
    }
}
