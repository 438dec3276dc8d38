/*
 * Runs the first-launch tutorial: four pages built from parallel lists of titles, descriptions and
 * drawables, shown through a TabPagerAdapter with a page indicator. Scrolling decides which
 * buttons show: skip is hidden on the first page and start shows only on the last. Both buttons
 * record that the tutorial was seen before they navigate. The welcome screen reads that flag to
 * choose between this screen and home.
 */
package com.allatix.rentforroms.activitis

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import app.adapter.TabPagerAdapter
import app.auth.BaseActivity
import c.c.a.nav.TutorialListener
import com.allatix.rentforroms.R
import com.allatix.rentforroms.utils.Navigator
import com.rd.PageIndicatorView

class TutorialActivity : BaseActivity(), TutorialListener {
    /**
     * The three lists are filled together in onCreate, four entries each, so entry i of every list
     * belongs to page i.
     */
    private val titles = ArrayList<String>()
    private val descriptions = ArrayList<String>()
    private val images = ArrayList<Int>()

    private fun onGetStartedClick(v: View) {
        // Marked before leaving, so the next launch goes past the tutorial.
        preferences.markTutorialShown()
        Navigator.openSignIn(this, true)
    }

    private fun onSkipClick(v: View) {
        preferences.markTutorialShown()
        Navigator.openHome(this)
    }

    fun getTitles(): ArrayList<String> {
        return titles
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_slide)

        titles.add(getString(R.string.title1))
        titles.add(getString(R.string.title2))
        titles.add(getString(R.string.title3))
        titles.add(getString(R.string.title4))
        descriptions.add(getString(R.string.description1))
        descriptions.add(getString(R.string.description2))
        descriptions.add(getString(R.string.description3))
        descriptions.add(getString(R.string.description4))
        images.add(R.drawable.icon173)
        images.add(R.drawable.tutorial2)
        images.add(R.drawable.tutorial3)
        images.add(R.drawable.tutorial4)
        // The indicator is sized from titles, so titles sets how many dots appear.
        findViewById<PageIndicatorView>(R.id.layoutIndicator).setCount(titles.size)

        val adapter = TabPagerAdapter(
            supportFragmentManager,
            titles,
            descriptions,
            images,
            this,
            this
        )
        findViewById<ViewPager>(R.id.pager).adapter = adapter
        findViewById<ViewPager>(R.id.pager)?.addOnPageChangeListener(object :
            androidx.viewpager.widget.ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // ViewPager reports the leftmost visible page during a drag, so position stays 0
                // while moving from the first page to the second, and skip appears once the second
                // page is reached.
                findViewById<Button>(R.id.btnSkip)
                    .visibility = if (position < 1) View.GONE else View.VISIBLE
                // With four titles the last index is 3, so start shows only while position is 3.
                if (position == getTitles().size - 1) {

                    findViewById<Button>(R.id.btnStart).visibility = View.VISIBLE
                } else {

                    findViewById<Button>(R.id.btnStart).visibility = View.GONE

                }
            }

            override fun onPageSelected(position: Int) {
                findViewById<PageIndicatorView>(R.id.layoutIndicator).setSelected(position)
            }
        })
        findViewById<Button>(R.id.btnStart).setOnClickListener {
            onGetStartedClick(it)

        }
        findViewById<Button>(R.id.btnSkip).setOnClickListener {
            onSkipClick(it)

        }

    }


}
