package com.allatix.rentforroms.post.views

import com.esafirm.imagepicker.model.Image

interface LocationsLoadedListener {
    /**
     * Called with the loaded items once they are ready; the parameter name does not match the
     * element type Image.
     */
    fun onLocationsLoaded(photos: ArrayList<Image>)
}
