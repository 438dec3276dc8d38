/*
 * API response holding a single advert post and its related posts, as parsed by Gson.
 */
package app.model

import com.google.gson.annotations.SerializedName

class AdvertResponse: ApiResponse() {
    @SerializedName("advert")
    var advert: RoomPost? = null

    @SerializedName("relateds")
    var relatedPosts: List<RoomPost> = ArrayList()
}
