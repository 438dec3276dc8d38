package c.c.a.nav

interface PlaceCallback {
    /**
     * Returns the filter chosen by the user: price range, room type, order direction, area range
     * and rental filter.
     */
    fun onPlaceResult(minPrice: Int, maxPrice: Int, roomType: String, orderDirection: String, minArea: Int, maxArea: Int, rentalFilter: Int)
}
