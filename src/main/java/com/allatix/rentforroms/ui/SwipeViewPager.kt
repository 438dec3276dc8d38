package com.allatix.rentforroms.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class SwipeViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {
  // while disabled, touch events are ignored so the pages cannot be swiped
  var pagingEnabled = false

  /**
   * Returning false here keeps the pager from claiming a drag, so children still get their touches
   * while paging is off.
   */
  override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
    return if(pagingEnabled) super.onInterceptTouchEvent(event) else false
  }

  /**
   * When disabled, the event is reported as unhandled, so a swipe never moves the page.
   */
  override fun onTouchEvent(event: MotionEvent): Boolean {
    return if(pagingEnabled) super.onTouchEvent(event) else false
  }
}
