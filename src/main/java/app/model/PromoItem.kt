package app.model

import java.io.Serializable

/**
 * A promotion from a push message's data payload.
 */
class PromoItem: Serializable {
    /**
     * These fields have no SerializedName, so only their own names map, and all default to empty.
     */
    var href: String = ""
    var body: String = ""
    var image: String = ""
}
