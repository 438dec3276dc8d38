/*
 * A MaterialButton that overrides any layout attributes at construction with a medium sans-serif
 * face, 15 sp text and the main color as background tint.
 */
package com.allatix.rentforroms.customs

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.allatix.rentforroms.R
import com.google.android.material.button.MaterialButton

class ButtonCustom(context: Context, attrs: AttributeSet) : MaterialButton(context, attrs) {

    init {
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        textSize = 15.0f
        backgroundTintList = ContextCompat.getColorStateList(context, R.color.main)
    }
}
