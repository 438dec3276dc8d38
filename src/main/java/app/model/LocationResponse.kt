/*
 * API response carrying province and district lists. Each list stays empty when its key is absent.
 */
package app.model

import com.google.gson.annotations.SerializedName

class LocationResponse: ApiResponse() {
    @SerializedName("provinces")
    var provinces = ArrayList<Location2>()

    @SerializedName("districts")
    var districts = ArrayList<Location2>()
}
