/*
 * A SwipeRefreshLayout whose refresh spinner uses the app's main color as its single scheme color.
 * The color is set once at construction, and null attributes are accepted.
 */
package com.allatix.rentforroms.customs

import android.content.Context
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.allatix.rentforroms.R

class SwipeRefreshLayoutCustom(context: Context, attrs: AttributeSet?) : SwipeRefreshLayout(context, attrs) {

    init {
        setColorSchemeColors(ContextCompat.getColor(context, R.color.main))
    }
}
