/*
 * Builds one TutorialItemFragment per title and pairs it with the description and image at the
 * same index.
 */
package app.adapter

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import c.c.a.nav.TutorialListener
import com.allatix.rentforroms.fragments.TutorialItemFragment

class TabPagerAdapter(
    fragmentManager: FragmentManager,
    private val titles: List<String>,
    private val description: List<String>,
    private val images: List<Int>,
    private val context: Context,
    private val callbacks: TutorialListener?) :
    FragmentPagerAdapter(fragmentManager) {
    override fun getCount(): Int {
        return titles.size
    }

    override fun getItem(position: Int): Fragment {
        // description and images need at least as many entries as titles; otherwise an index here
        // falls out of range.
        return TutorialItemFragment.Factory.newInstance(
            titles[position],
            description[position],
            images[position],
            context,
            callbacks)
    }
}
