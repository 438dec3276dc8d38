/*
 * Supplies the ten pages of the main screen by creating a new fragment for each position. Any
 * JustInRoomFragment is refreshed whenever the pager rechecks its pages.
 */
package app.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.allatix.rentforroms.fragments.ArticlesFragment
import com.allatix.rentforroms.fragments.BookmarkFragment
import com.allatix.rentforroms.fragments.EditProfileFragment
import com.allatix.rentforroms.fragments.HomeFragment
import com.allatix.rentforroms.fragments.InfoFragment
import com.allatix.rentforroms.fragments.JustInRoomFragment
import com.allatix.rentforroms.fragments.MyRoomsFragment
import com.allatix.rentforroms.fragments.ProfileFragment
import com.allatix.rentforroms.fragments.RequestLoginFragment
import com.allatix.rentforroms.fragments.SearchFragment

class MainPagerAdapter(fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager) {
    /**
     * Called for each page when the adapter's data set changes. The inherited result keeps every
     * page where it is, so the only effect here is the refresh of a JustInRoomFragment.
     */
    override fun getItemPosition(obj: Any): Int {
        if (obj is JustInRoomFragment) {
            obj.refresh()
        }
        return super.getItemPosition(obj)
    }

    override fun getItem(position: Int): Fragment {
        // Position 0, and any value outside 1 to 9, yields HomeFragment.
        return when (position) {
            1 -> JustInRoomFragment.create()
            2 -> ProfileFragment.newInstance()
            3 -> SearchFragment.newInstance()
            4 -> RequestLoginFragment.newInstance()
            5 -> BookmarkFragment.newInstance()
            6 -> InfoFragment.newInstance()
            7 -> MyRoomsFragment.create()
            8 -> EditProfileFragment.newInstance()
            9 -> ArticlesFragment.newInstance()
            else -> HomeFragment.newInstance()
        }
    }

    override fun getCount(): Int {
        // Must cover the positions handled in getItem, which are 0 to 9.
        return 10
    }
}
