package com.allatix.rentforroms.customs

import android.content.Context
import android.util.AttributeSet

import androidx.viewpager.widget.ViewPager

/**
 * The photo slideshow's pager: a plain ViewPager, so a swipe moves between the photos.
 */
class HackyViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs)
