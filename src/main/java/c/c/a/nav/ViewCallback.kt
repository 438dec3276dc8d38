/*
 * Lets a view forward nearby, place and room clicks to an implementer.
 */
package c.c.a.nav

import app.model.PageHeader
import app.model.RoomPost

interface ViewCallback {
    fun onNearbyClick()
    fun onPlaceClick(place: PageHeader?)
    fun onRoomClick(advert: RoomPost)
}
