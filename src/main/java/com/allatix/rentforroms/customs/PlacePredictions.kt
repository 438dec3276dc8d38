/*
 * Two parallel lists hold a description and its place ID at the same index.
 */
package com.allatix.rentforroms.customs

class PlacePredictions {
    val descriptions = ArrayList<String>()
    val placeIds = ArrayList<String>()
}
