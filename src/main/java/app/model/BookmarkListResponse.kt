/*
 * Reply to the bookmarks request, whose rooms arrive under the key items.
 */
package app.model

import com.google.gson.annotations.SerializedName

class BookmarkListResponse: ApiResponse() {
    @SerializedName("items")
    var items = ArrayList<RoomPost>()
}
