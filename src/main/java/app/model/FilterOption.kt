package app.model

/**
 * An amenity choice: code is what the server stores, count the drawable resource of its icon.
 */
class FilterOption(var code: String, var title: String, var count: Int) {
    var selected: Boolean = false
}
