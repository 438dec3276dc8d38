/*
 * Callback that receives one chosen Address, which may be null.
 */
package com.allatix.rentforroms.ui

import android.location.Address

interface AddressSelectionListener {
  fun onAddressSelected(address: Address?)
}
