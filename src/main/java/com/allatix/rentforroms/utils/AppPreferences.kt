/*
 * Keeps the app's small persistent state in one private SharedPreferences file: the login token,
 * the signed-in user and the saved address as Gson JSON strings, one-shot flags for the tutorial
 * and terms, and counters that pace ads and rating prompts. init must run first. Before it, prefs
 * is null, so saves do nothing and reads return their defaults, while shouldShowAd and
 * shouldShowRate need it because they use prefs!!. A missing or empty stored string is read back
 * as a freshly constructed default object instead of null. Every write uses apply(), which queues
 * the change to disk rather than committing it before returning.
 */
package com.allatix.rentforroms.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import app.model.LocationResponse
import app.model.PageHeader
import com.core.app.model.Setting
import app.model.User
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Locale

class AppPreferences {
    private val prefsName = "com.teamtreehouse.colorsarefun.prefs"
    /**
     * Null until init runs; callers can read it, but only this class assigns it.
     */
    var prefs : SharedPreferences? = null
        private set
    val tokenKey = "TOKEN_USER"
    val userKey = "USER"
    private val settingKey = "SETTING"
    private val videoAdsKey = "VIDEOADS"
    private val fullScreenAdsKey = "FULLSCREENADS"
    private val videoAdsFullScreenKey = "VIDEOADSFULLSCREEN"
    /**
     * Ad pacing lengths; init overwrites them with the values of the stored Setting.
     */
    private var rewardVideoClickLength = 10
    private var fullscreenAdsLength = 2
    private var fullscreenBannerLength = 10
    val provincesKey = "PROVINCES"
    private val locationKey = "LOCATION_CURRENT"

    /**
     * If no Setting has been saved yet, the lengths come from Setting()'s defaults. Returning this
     * lets construction and init be chained.
     */
    fun init(context : Context) : AppPreferences {
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        rewardVideoClickLength = getSetting().rewardVideoClickLength
        fullscreenAdsLength = getSetting().fullscreenAdsLength
        fullscreenBannerLength = getSetting().fullscreenBannerLength
        return this
    }

    fun saveToken(token : String) {
        prefs?.edit()?.apply {
            putString(tokenKey, token)
            apply()
        }
    }

    fun saveUser(user : User?) {
        prefs?.edit()?.apply {
            // A null user is stored as an empty string, which getUser then reads back as a default
            // User().
            putString(userKey,user?.let { Gson().toJson(it) } ?: "" )
            apply()
        }
    }

    fun markTutorialShown() {
        prefs?.edit()?.apply {
            putBoolean("ISTUTORIAL",true)
            apply()
        }
    }

    fun saveAddress(location: LocationResponse?) {
        prefs?.edit()?.apply {
            // A null location is stored as an empty string, which getSavedAddress turns into
            // LocationResponse().
            putString(provincesKey,location?.let { Gson().toJson(it) } ?: "" )
            apply()
        }
    }

    fun getSavedAddress() : LocationResponse {
        val address = prefs?.getString(provincesKey, "") ?: ""
        Log.d("Token : ", provincesKey)
        if (address.isEmpty()) {
            return LocationResponse()
        }
        return Gson().fromJson(address, LocationResponse::class.java)
    }

    /**
     * shouldShowTerms defaults to true, so the terms keep showing until this has been called once.
     */
    fun hideTerms() {
        prefs?.edit()?.apply {
            putBoolean("IS_SHOW_TERMS",false)
            apply()
        }
    }

    fun getSetting() : Setting {
        val setting = prefs?.getString(settingKey, "") ?: ""
        if (setting.isEmpty()) {
            return Setting()
        }
        return Gson().fromJson(setting, Setting::class.java)
    }

    /**
     * Rebuilds the list written by savePlace using PlaceListType. An empty or missing entry gives
     * a new empty list. Edits to the returned list are stored only when savePlace writes it back.
     */
    fun getPlaceHistory() : ArrayList<PageHeader> {
        val list = prefs?.getString("place_history", "") ?: ""
        if (list.isNotEmpty()) {
            return Gson().fromJson<Any>(list,PlaceListType().type) as ArrayList<PageHeader>
        } else {
            return ArrayList()
        }

    }

    fun getToken() : String {
        val token = prefs?.getString(tokenKey, "") ?: ""
        return token
    }

    /**
     * Captures the generic List<PageHeader> type so that Gson can restore the element type, which
     * a plain class literal loses to erasure.
     */
    class PlaceListType : TypeToken<List<PageHeader>>()
    fun isTutorialShown() = prefs?.getBoolean("ISTUTORIAL",false) == true
    fun getUser() : User {
        val user = prefs?.getString(userKey, "") ?: ""
        Log.d("User : ", user)
        if (user.isEmpty()) {
            return User()
        }
        return Gson().fromJson(user, User::class.java)
    }
    /**
     * ISSRATE is only read here. Once it is true, shouldShowRate returns false without counting.
     */
    fun isRated() = prefs?.getBoolean("ISSRATE",false) == true

    /** Counts the room details opened and the contact actions taken. */
    fun saveView() = increment("VIEWS")

    fun saveAction() = increment("ACTIONS")

    /**
     * A missing key counts as 0, so the first call stores 1.
     */
    private fun increment(key: String) {
        prefs?.edit()?.apply {
            putInt(key, (prefs?.getInt(key, 0) ?: 0) + 1)
            apply()
        }
    }

    fun shouldShowTerms() = prefs?.getBoolean("IS_SHOW_TERMS",true) == true

    // Returns true on every third call
    fun shouldShowAd() : Boolean {
        // The counter lives in the preferences file, so the cycle carries on across app restarts.
        // A stored 0 or 1 steps up and gives false; a stored 2 resets to 0 and gives true.
        val count = prefs!!.getInt("ADSCALL", 0)
        val edit = prefs!!.edit()
        if (count < 2) {
            edit.putInt("ADSCALL",count + 1)
            edit.apply()
            return false
        }
        edit.putInt("ADSCALL",0)
        edit.apply()
        return true
    }

    /**
     * While unrated, RATE counts up from 0 to 5 with false each time. When it reads 5, it resets
     * to 0 and returns true, so the prompt comes on every sixth call.
     */
    fun shouldShowRate() : Boolean {
        if (this.isRated()) {
            return false
        }
        val count = prefs!!.getInt("RATE", 0)
        val edit = prefs!!.edit()
        if (count < 5) {
            edit.putInt("RATE",count + 1)
            edit.apply()
            return false
        }
        edit.putInt("RATE",0)
        edit.apply()

        return !this.isRated()
    }

    /**
     * A non-empty value replaces place with a new PageHeader that holds only that description. A
     * null place with an empty value changes nothing.
     */
    fun savePlace(place: PageHeader?, value: String = "") {
        val list = this.getPlaceHistory()
        var nPlace = place
        if (list != null) {
            if (value.isNotEmpty()) {
                nPlace = PageHeader()
                nPlace.description = value
            }
            // A description already in the history, compared case-insensitively in the default
            // locale, leaves the list unchanged and unreordered. A new place goes to the front.
            nPlace?.let { p ->
                val match = list.firstOrNull { it.description.lowercase(Locale.getDefault()) == p.description.lowercase(Locale.getDefault()) }
                if ( match == null ) {
                    if(list.isEmpty()) {list.add(p)} else {list.add(0, p)}
                    // The history keeps at most 5 entries. For example, 5 stored plus one new
                    // gives 6, and the oldest one at the end is dropped.
                    if (list.size > 5) {
                        list.removeAt(list.size - 1)
                    }
                    prefs?.edit()?.apply {
                        putString("place_history", Gson().toJson(list) )
                        apply()
                    }

                }
            }

        }

    }
}
