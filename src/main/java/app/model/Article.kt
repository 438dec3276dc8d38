/*
 * One article from the server's list, Gson-mapped and Serializable, holding a title, a short text,
 * an image URL and a link.
 */
package app.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Article: Serializable {
    @SerializedName("title")
    var title: String = ""

    @SerializedName("short_description")
    var shortDescription: String = ""

    @SerializedName("image")
    var imageUrl: String = ""

    @SerializedName("link")
    var link: String = ""
}
