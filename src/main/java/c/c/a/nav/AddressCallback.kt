/*
 * Receives the result of an address lookup; the address may be null.
 */
package c.c.a.nav

import android.location.Address

interface AddressCallback {
    fun onAddressFound(address: Address?)
}
