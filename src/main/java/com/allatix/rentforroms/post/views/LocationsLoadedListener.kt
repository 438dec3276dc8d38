package com.allatix.rentforroms.post.views

import c.d.a.i.b

interface LocationsLoadedListener {
    /**
     * Called with the loaded items once they are ready; the parameter name does not match the
     * element type b.
     */
    fun onLocationsLoaded(photos: ArrayList<b>)
}
