package app.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A row of the search list: a section header when header is set, otherwise a place from the
 * search history. Stored with Gson in the place history.
 */
class PageHeader: Serializable {
    /**
     * Empty means the row is a history place rather than a header.
     */
    @SerializedName("header")
    var header: String = ""

    @SerializedName("description")
    var description: String = ""
}
