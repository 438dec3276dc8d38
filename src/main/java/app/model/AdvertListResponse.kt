/*
 * Reply carrying a list of room adverts under adverts, beside status and message.
 */
package app.model

import com.google.gson.annotations.SerializedName

class AdvertListResponse: ApiResponse() {
    @SerializedName("adverts")
    var adverts = ArrayList<RoomPost>()
}
