package app.model

import com.google.gson.annotations.SerializedName

/**
 * Sign-in, sign-up, profile and user-update replies; the token is empty when the reply carries
 * none.
 */
class LoginResponse: ApiResponse() {
    @SerializedName("token")
    var token: String = ""

    /**
     * Null when the reply carries no "user" object.
     */
    @SerializedName("user")
    var user: User? = null
}
