/*
 * Serializable base feed entry, parsed by Gson, holding an id, a display type, a header image
 * value and header text.
 */
package app.auth

import com.google.gson.annotations.SerializedName
import java.io.Serializable

open class FeedItem: Serializable {

    @SerializedName("id")
    var postId = 0

    var type: FeedItemType = FeedItemType.Advert

    @SerializedName("imageHeader")
    var imageHeader = 0

    @SerializedName("header")
    var header = ""

}
