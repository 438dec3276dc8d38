// Stand-in for the CrystalRangeSeekbar library (com.crystal.crystalrangeseekbar), which the package
// registry does not serve: a two-thumb range bar between a min and a max value. Dragging a thumb
// reports the range (whole numbers, as Long) to the change listener, releasing it to the final-value
// listener. Bounds come from the layout's app:min_value / app:max_value.
package com.crystal.crystalrangeseekbar.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener
import kotlin.math.abs

class CrystalRangeSeekbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val density = resources.displayMetrics.density
    private val thumbRadius = 10 * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 3 * density }

    private val minValue = attrFloat(attrs, "min_value") ?: 0f
    private val maxValue = attrFloat(attrs, "max_value") ?: 100f
    private var minStartValue = attrFloat(attrs, "min_start_value") ?: minValue
    private var maxStartValue = attrFloat(attrs, "max_start_value") ?: maxValue
    private var selectedMin = minStartValue
    private var selectedMax = maxStartValue
    /** 0: no thumb held, 1: the min thumb, 2: the max thumb. */
    private var pressedThumb = 0

    private var changeListener: OnRangeSeekbarChangeListener? = null
    private var finalValueListener: OnRangeSeekbarFinalValueListener? = null

    private fun attrFloat(attrs: AttributeSet?, name: String): Float? =
        attrs?.getAttributeValue("http://schemas.android.com/apk/res-auto", name)?.toFloatOrNull()

    fun setOnRangeSeekbarChangeListener(listener: OnRangeSeekbarChangeListener?) {
        changeListener = listener
    }

    fun setOnRangeSeekbarFinalValueListener(listener: OnRangeSeekbarFinalValueListener?) {
        finalValueListener = listener
    }

    fun setMinStartValue(value: Float): CrystalRangeSeekbar {
        minStartValue = value
        return this
    }

    fun setMaxStartValue(value: Float): CrystalRangeSeekbar {
        maxStartValue = value
        return this
    }

    /** Moves the thumbs to the start values (kept inside the bounds) and reports the range. */
    fun apply() {
        selectedMin = minStartValue.coerceIn(minValue, maxValue)
        selectedMax = maxStartValue.coerceIn(selectedMin, maxValue)
        invalidate()
        changeListener?.valueChanged(Math.round(selectedMin).toLong(), Math.round(selectedMax).toLong())
    }

    private fun trackLeft() = paddingLeft + thumbRadius

    private fun trackWidth() = maxOf(1f, width - paddingLeft - paddingRight - 2 * thumbRadius)

    private fun span() = if (maxValue > minValue) maxValue - minValue else 1f

    private fun xOf(value: Float) = trackLeft() + (value - minValue) / span() * trackWidth()

    private fun valueAt(x: Float) = Math.round(minValue + (x - trackLeft()) / trackWidth() * span()).toFloat()

    private fun moveThumb(x: Float) {
        if (pressedThumb == 1) selectedMin = valueAt(x).coerceIn(minValue, selectedMax)
        else selectedMax = valueAt(x).coerceIn(selectedMin, maxValue)
        invalidate()
        changeListener?.valueChanged(Math.round(selectedMin).toLong(), Math.round(selectedMax).toLong())
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val toMin = abs(event.x - xOf(selectedMin))
                val toMax = abs(event.x - xOf(selectedMax))
                // On overlapping thumbs the side of the touch decides which one moves.
                pressedThumb = if (toMin < toMax || (toMin == toMax && event.x < xOf(selectedMin))) 1 else 2
                parent?.requestDisallowInterceptTouchEvent(true)
                moveThumb(event.x)
            }
            MotionEvent.ACTION_MOVE -> if (pressedThumb != 0) moveThumb(event.x)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (pressedThumb != 0) {
                pressedThumb = 0
                parent?.requestDisallowInterceptTouchEvent(false)
                finalValueListener?.finalValue(Math.round(selectedMin).toLong(), Math.round(selectedMax).toLong())
            }
        }
        return true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = (2 * thumbRadius).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val y = height / 2f
        paint.color = 0xFFBDBDBD.toInt()
        canvas.drawLine(trackLeft(), y, trackLeft() + trackWidth(), y, paint)
        paint.color = 0xFF3F51B5.toInt()
        canvas.drawLine(xOf(selectedMin), y, xOf(selectedMax), y, paint)
        canvas.drawCircle(xOf(selectedMin), y, thumbRadius, paint)
        canvas.drawCircle(xOf(selectedMax), y, thumbRadius, paint)
    }
}
