package app.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A photo already stored on the server for a post.
 */
class Photo: Serializable {
    /**
     * Stays zero when the reply has no "id" key.
     */
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("image")
    var imageUrl: String = ""

    @SerializedName("is_default")
    var isDefault: Boolean = false
}
