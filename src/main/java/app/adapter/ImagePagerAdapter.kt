/*
 * Pages through a list of image strings and creates the fragment for each position on demand. The
 * fullScreen flag picks which fragment class is built. Both classes receive the same image,
 * context, flag and click callback. The page count always equals the list size.
 */
package app.adapter

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import c.c.a.nav.AdvertClickListener2
import com.allatix.rentforroms.fragments.FullImageViewFragment
import com.allatix.rentforroms.fragments.ImageItemFragment

/**
 * Pager adapter that shows one fragment per image.
 */
class ImagePagerAdapter(
    fragmentManager: FragmentManager, private val images: List<String>,
    private val context: Context, private val fullScreen: Boolean,
    private val callback: AdvertClickListener2?
) : FragmentStatePagerAdapter(fragmentManager) {

    override fun getCount(): Int = images.size

    override fun getItem(position: Int): Fragment =
        if (fullScreen) FullImageViewFragment.newInstance(
            images[position],
            context, fullScreen, callback
        ) else
            ImageItemFragment.newInstance(images[position], context, fullScreen, callback)

}
