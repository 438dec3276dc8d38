package c.c.a.nav

import app.model.PageHeader
import app.model.RoomPost

interface ViewCallback {
    fun onCompleted()
    fun onItemsLoaded(response: PageHeader?)
    fun onUserLoaded(userPost: RoomPost)
}
