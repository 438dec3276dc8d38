/*
 * Keeps the address label and the row's root view, which AddressAdapter makes clickable.
 */
package app.adapter

import android.view.View
import app.ViewIds
import com.allatix.rentforroms.customs.TextViewCustom

class AddressViewHolder(view: View) : BaseViewHolder(view) {
    val addressView = view.findViewById<TextViewCustom>(ViewIds.lbAddress)
    val rootView: View = view
}
