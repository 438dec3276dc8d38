/*
 * An account as the server sends it, Gson-mapped and Serializable. user_type stays a raw string
 * and is compared with the names of the UserType constants.
 */
package app.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class User: Serializable {
    enum class UserType {
        lessor,
        renter
    }

    @SerializedName("id")
    var id: Int = 0

    @SerializedName("email")
    var email: String = ""

    @SerializedName("first_name")
    var firstName: String = ""

    @SerializedName("last_name")
    var lastName: String = ""

    @SerializedName("phone")
    var phone: String = ""

    @SerializedName("province_name")
    var provinceName: String = ""

    @SerializedName("user_type")
    var userType: String = ""

    @SerializedName("avatar")
    var avatarUrl: String = ""

    /**
     * The first and last names are joined by a space and trimmed, so an empty lastName gives
     * firstName alone, with no trailing space.
     */
    val name: String
        get() = "$firstName $lastName".trim()

    /**
     * Only the exact strings lessor and renter get a label, because toString of an enum constant
     * is its name; any other value gives an empty label.
     */
    val userTypeLabel: String
        get() = when (userType) {
            UserType.lessor.toString() -> "Chủ nhà"
            UserType.renter.toString() -> "Người thuê"
            else -> ""
        }

    /**
     * A user read back from empty preferences has no id.
     */
    fun isValid(): Boolean = id != 0
}
