// Stand-in for the Zalo SDK's ZaloSDKApplication, which the package registry does not serve: the
// app hands the SDK its Application at start. It gives no account (see ZaloSDK).
package com.ralravel.zalo.zalosdk.oauth

import android.app.Application

object ZaloSDKApplication {
    var application: Application? = null
        private set

    @JvmStatic
    fun wrap(application: Application) {
        this.application = application
    }
}
