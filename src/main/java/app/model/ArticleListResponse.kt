/*
 * Reply to the articles request: the article list beside status and message.
 */
package app.model

import com.google.gson.annotations.SerializedName

class ArticleListResponse: ApiResponse() {
    @SerializedName("articles")
    var articles = ArrayList<Article>()
}
