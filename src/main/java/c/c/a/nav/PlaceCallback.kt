package c.c.a.nav

interface PlaceCallback {
    /**
     * Returns a place chosen for the request identified by id and functionID.
     */
    fun onPlaceResult(id: Int, functionID: Int, address: String, province: String, districtID: Int, wardID: Int, type: Int)
}
