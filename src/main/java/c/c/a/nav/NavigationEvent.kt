/*
 * Pairs an event type with an optional post request payload.
 */
package c.c.a.nav

import app.model.PostRequest

class NavigationEvent(val action: EventType) {
    var data: PostRequest? = null;

}
