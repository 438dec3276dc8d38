/*
 * A RadioButton that replaces whatever typeface the layout sets with medium sans-serif in normal
 * style.
 */
package com.allatix.rentforroms.customs

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.RadioButton

class RadioButtonCustom(context: Context?, attrs: AttributeSet?) : RadioButton(context, attrs) {

    init {
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
}
