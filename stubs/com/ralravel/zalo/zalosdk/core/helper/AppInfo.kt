// Stand-in for the Zalo SDK's AppInfo helper, which the package registry does not serve.
package com.ralravel.zalo.zalosdk.core.helper

import android.content.Context

object AppInfo {
    @JvmStatic
    fun getPackageName(context: Context): String = context.packageName
}
