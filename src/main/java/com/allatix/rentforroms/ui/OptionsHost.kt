/*
 * Host callbacks for OptionsSheet: start a location lookup, then receive role, city id and
 * address.
 */
package com.allatix.rentforroms.ui

import android.location.Address

interface OptionsHost {
    fun requestLocation(listener: AddressSelectionListener)
    fun onLocationSelected(role: String, cityId: Int, address: Address?)
}
