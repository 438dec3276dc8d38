package app.model

import com.google.gson.annotations.SerializedName

/**
 * Every reply carries a status flag and a message; a false status means the server refused the
 * request and the message says why.
 */
open class ApiResponse {
    @SerializedName("status")
    var isStatus: Boolean = false

    @SerializedName("message")
    var message: String = ""

    /**
     * Success is the status flag alone; the message may be empty either way.
     */
    fun isSuccess(): Boolean = isStatus
}
