/*
 * Shows the images of a RoomPost passed in the "advert" intent extra as swipeable pages with a dot
 * indicator. onCreate reads the extra and gives its image list to an ImagePagerAdapter on the
 * pager. It sizes the indicator from the same list and keeps the selected dot in step with the
 * selected page. The close button leaves the screen.
 */
package com.allatix.rentforroms.activitis

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import app.adapter.ImagePagerAdapter
import app.auth.BaseActivity
import com.allatix.rentforroms.R
import com.allatix.rentforroms.customs.HackyViewPager
import app.model.RoomPost
import com.rd.PageIndicatorView

class SlideActivity : BaseActivity() {

    private var advert: RoomPost? = null


    private fun goBack(v: View) {
        onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial)
        advert = intent.getSerializableExtra("advert") as RoomPost
        if (advert != null) {
            val adapter =
                ImagePagerAdapter(supportFragmentManager, advert!!.images, this, true, null)
            // The dot count has to match the page count, so both come from the same images list;
            // with three images, dots 0 to 2 line up with pages 0 to 2.
            findViewById<PageIndicatorView>(R.id.layoutIndicator).count = advert!!.images.size
            findViewById<HackyViewPager>(R.id.pager).adapter = adapter
            findViewById<HackyViewPager>(R.id.pager)?.addOnPageChangeListener(object :
                androidx.viewpager.widget.ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {

                }

                override fun onPageSelected(position: Int) {
                    findViewById<PageIndicatorView>(R.id.layoutIndicator).setSelected(position)
                }
            })
        }
        findViewById<ImageView>(R.id.btnClose).setOnClickListener {
            goBack(it)

        }
    }
}
