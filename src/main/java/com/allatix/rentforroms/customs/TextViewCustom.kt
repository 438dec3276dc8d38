/*
 * A plain TextView subclass that adds no behavior and requires non-null attributes.
 */
package com.allatix.rentforroms.customs

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

class TextViewCustom(context: Context, attrs: AttributeSet) : TextView(context, attrs)
