/*
 * Holds a single text label whose reference only this class can reassign.
 */
package app.adapter

import android.view.View
import app.ViewIds
import com.allatix.rentforroms.customs.TextViewCustom

class LabelViewHolder(view: View) : BaseViewHolder(view) {
    var label = view.findViewById<TextViewCustom>(ViewIds.tvLabel)
        private set
}
