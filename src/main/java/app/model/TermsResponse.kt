/*
 * Reply to the terms request; content holds the text of the terms.
 */
package app.model

import com.google.gson.annotations.SerializedName

class TermsResponse: ApiResponse() {
    @SerializedName("content")
    var content: String = ""
}
