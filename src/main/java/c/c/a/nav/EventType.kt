/*
 * Lists the kinds of navigation event that a NavigationEvent carries as its action.
 */
package c.c.a.nav

enum class EventType {
    SIGNIN, SIGNOUT,
    POSTINFO,
    POSTIMAGES,
    POSTCONFIRM,
    FINISHPOST,
    POSTLOCATION,
    SEARCH,
    FAVORITE,
    INFO,
    MYPOST,
    ONBACKINFO,
    EDITPRO,
    ONBACKHOME,
    JUSTIN,
    ARTICAL,
    SHARE_ROOM
}
