/*
 * Serializable province or district entry parsed by Gson. Its coordinates arrive as strings and
 * are held in private fields.
 */
package app.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Location2: Serializable {
    @SerializedName("id")
    var locationId: Int = 0

    @SerializedName("province_id")
    var provinceId: Int = 0

    @SerializedName("title")
    var title: String = ""

    @SerializedName("lat")
    private var latitude: String = ""

    @SerializedName("lng")
    private var longitude: String = ""

}
