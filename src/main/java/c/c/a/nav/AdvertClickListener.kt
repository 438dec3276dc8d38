package c.c.a.nav

import app.auth.FeedItemType
import app.model.RoomPost

/**
 * Implemented by the host screen so item views can open a room, a link or a section's list, and
 * check whether the list is idle.
 */
interface AdvertClickListener {
    fun onRoomClick(advert: RoomPost)
    fun onLinkClick(url: String)
    fun showItems(type: FeedItemType)
    fun isListIdle(): Boolean
}
