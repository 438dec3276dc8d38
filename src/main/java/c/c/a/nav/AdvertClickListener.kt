package c.c.a.nav

import app.auth.FeedItemType
import app.model.RoomPost

/**
 * Implemented by the host screen so item views can show a user, an error or a list, and check
 * login state.
 */
interface AdvertClickListener {
    fun showUser(user: RoomPost)
    fun showError(message: String)
    fun showItems(type: FeedItemType)
    fun isLoggedIn(): Boolean
}
