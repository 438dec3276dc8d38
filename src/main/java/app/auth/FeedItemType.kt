/*
 * The kinds of entry a FeedItem's type field can take.
 */
package app.auth

enum class FeedItemType {
    JustInRoom,
    Article,
    Header,
    Ads,
    Advert,
    ShareRoom,
    Collection,
    ShowTime
}
