/*
 * A plain EditText subclass that adds no behavior of its own.
 */
package com.allatix.rentforroms.customs

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText

class EditTextCustom(context: Context?, attrs: AttributeSet?) : EditText(context, attrs)
