package com.core.app.model

import com.google.gson.annotations.SerializedName

/**
 * The server's app settings cached by AppPreferences; the defaults match AppPreferences' own limits.
 */
class Setting {
    /**
     * Missing keys keep these defaults, so a cached value like {"is_register":false} leaves the
     * lengths unchanged.
     */
    @SerializedName("reward_video_click_length")
    var rewardVideoClickLength = 10
    @SerializedName("fullscreen_ads_length")
    var fullscreenAdsLength = 2
    @SerializedName("fullscreen_banner_length")
    var fullscreenBannerLength = 10
    @SerializedName("is_register")
    var isRegister = true

    fun isRegisterEnabled() = isRegister
}
