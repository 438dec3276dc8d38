/*
 * Process-wide setup. It extends MultiDexApplication for multidex support, and onCreate, after
 * super, initialises the Facebook, Mobile Ads, Zalo and AppLovin SDKs once per process.
 */
package com.allatix.rentforroms.utils

import com.applovin.sdk.AppLovinSdk
import com.allatix.rentforroms.R
import com.facebook.FacebookSdk
import com.google.android.gms.ads.MobileAds
import com.ralravel.zalo.zalosdk.oauth.ZaloSDKApplication

class RentForRoomApplication : androidx.multidex.MultiDexApplication(){


    override fun onCreate() {

        super.onCreate()
        FacebookSdk.sdkInitialize(this)

        MobileAds.initialize(this,getString(R.string.admodAPPID))
        ZaloSDKApplication.wrap(this)
        AppLovinSdk.initializeSdk(this);
    }
}
