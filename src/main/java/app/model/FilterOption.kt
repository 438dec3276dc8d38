package app.model

/**
 * An amenity choice: code is what the server stores, iconRes the drawable resource of its icon.
 */
class FilterOption(var code: String, var title: String, var iconRes: Int) {
    /**
     * Every option starts unselected; selection is not part of the constructor.
     */
    var selected: Boolean = false
}
