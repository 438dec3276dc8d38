/*
 * Shows one room post passed in the launching intent. onCreate reads the post and fills the header
 * fields from it, then asks the API for the full record and its related posts. When that reply
 * arrives, showAdvert fills the description, image pager, utilities, source line and banner ad,
 * and starts a background geocode whose result fills the static map and the coordinates openMaps
 * uses. The advert field is replaced by the fetched record, and the finished flag stops late
 * callbacks from binding views after the back button.
 */
package com.allatix.rentforroms.features

import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.ViewIds
import app.adapter.ImagePagerAdapter
import app.adapter.RelatedAdapter
import app.adapter.UtilityAdapter
import app.auth.BaseActivity
import app.auth.FeedItemType
import c.c.a.nav.AdvertClickListener2
import c.c.a.nav.AdvertClickListener
import c.c.a.nav.ResultCallback
import app.model.AdvertResponse
import app.model.ApiResponse
import app.model.FilterOption
import app.model.RoomPost
import com.allatix.rentforroms.R
import com.allatix.rentforroms.customs.TextViewCustom
import com.allatix.rentforroms.utils.GlideApp
import com.allatix.rentforroms.utils.Navigator
import com.allatix.rentforroms.utils.RentalUtils
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.Locale

/**
 * The related-list and image-pager adapters receive this activity as their listener and call back
 * into onRoomClick, onImageClick and isListIdle.
 */
class RoomActivity : BaseActivity(), AdvertClickListener2, AdvertClickListener {

    /**
     * Starts as the intent extra and is replaced by the server copy in showAdvert; every action
     * reads it and does nothing when it is null.
     */
    private var advert: RoomPost? = null
    /**
     * Set only by the back button; bindAdvert and showAdvert return early once it is true.
     */
    private var finished = false
    /**
     * Both stay 0.0 until geocoding returns a location; openMaps passes them as they are, together
     * with the address text.
     */
    private var latitude: Double = 0.0
    private var longitude: Double = 0.0
    /**
     * Backing list shared with advertAdapter; loadAdverts appends related posts to it and then
     * notifies the adapter.
     */
    val items: ArrayList<Any> = ArrayList()

    private lateinit var utilityAdapter: UtilityAdapter
    private lateinit var advertAdapter: RelatedAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_detail)
        // If the extra is missing, advert stays null, bindAdvert is skipped and no API request is
        // made.
        advert = intent.getSerializableExtra("ARG_ADVERT") as RoomPost?
        loadInterstitialAd()
        // The utility section starts hidden until showAdvert finds utilities; the list copies the
        // title's visibility so both stay in step.
        findViewById<TextView>(ViewIds.utilityTitle).visibility = View.GONE
        findViewById<RecyclerView>(ViewIds.utilityList).visibility = findViewById<TextView>(ViewIds.utilityTitle).visibility
        // Runs before bindAdvert, so the favorite button it makes visible can then be hidden by
        // bindAdvert when no token is stored.
        bindButtons()

        // Must be assigned before bindAdvert, which calls replaceItems on it; a lateinit read
        // before assignment throws.
        utilityAdapter = UtilityAdapter(ArrayList(), this, null)
        utilityAdapter.setClickable(false)
        findViewById<RecyclerView>(ViewIds.utilityList).adapter = utilityAdapter

        advert?.let { bindAdvert(it) }

        findViewById<ImageView>(ViewIds.mapImage).setOnClickListener { openMaps() }
        preferences.saveView()

        advertAdapter = RelatedAdapter(items, this, this)
        val layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(ViewIds.relatedList).setHasFixedSize(true)
        findViewById<RecyclerView>(ViewIds.relatedList).layoutManager = layoutManager
        findViewById<RecyclerView>(ViewIds.relatedList).adapter = advertAdapter
    }

    /**
     * Fills the header from the intent copy and starts loadAdverts. The utility grid, four columns
     * wide, first lists every option from RentalUtils with none marked, and the title shows a
     * count of 0 until showUtilities replaces both.
     */
    private fun bindAdvert(advert: RoomPost?) {
        if (finished) return
        advert?.let {
            // Only the first character is uppercased; an empty title gives empty text.
            findViewById<TextView>(ViewIds.titleText).text = if (it.title.length > 0) it.title.capitalize() else ""
            findViewById<TextViewCustom>(ViewIds.addressText).text = it.address
            findViewById<TextView>(ViewIds.priceText).text = it.formatPrice(getString(R.string.extension_month))
            // With a contact name the text reads phone, a dash, then the name; otherwise it is the
            // phone alone.
            if (it.contactName.isNotEmpty())
                findViewById<TextViewCustom>(ViewIds.contactText).text = it.contactPhone + " - " + it.contactName
            else
                findViewById<TextViewCustom>(ViewIds.contactText).text = it.contactPhone
            findViewById<TextViewCustom>(ViewIds.areaText).text = getString(R.string.dientich) + " " + it.area + " " + getString(R.string.metvuong)
            findViewById<TextViewCustom>(ViewIds.dateText).text = it.formattedCreatedAt()
            loadAdverts(it.postId)
        }
        val manager = GridLayoutManager(this, 4)
        findViewById<RecyclerView>(ViewIds.utilityList).layoutManager = manager
        findViewById<RecyclerView>(ViewIds.utilityList).setHasFixedSize(true)
        val items = RentalUtils.getUtilityOptions(this)
        utilityAdapter.replaceItems(items)
        findViewById<ScrollView>(ViewIds.scrollView).smoothScrollTo(0, 0)

        // INVISIBLE rather than GONE keeps the button's space in the layout when there is no
        // token.
        if (preferences.getToken().isEmpty()) findViewById<ImageView>(ViewIds.favoriteButton).visibility = View.INVISIBLE
        else findViewById<ImageView>(ViewIds.favoriteButton).visibility = View.VISIBLE
        findViewById<TextView>(ViewIds.utilityTitle).text = getString(R.string.utility_title) + " (0)"
    }

    private fun bindButtons() {
        // finished is set before finish() so a network reply that lands afterwards is ignored.
        findViewById<ImageView>(ViewIds.backButton).setOnClickListener {
            finished = true
            finish()
        }
        findViewById<FloatingActionButton>(ViewIds.optionsButton).setOnClickListener { showOptions() }
        findViewById<ImageView>(ViewIds.favoriteButton).visibility = View.VISIBLE
        findViewById<ImageView>(ViewIds.favoriteButton).setImageResource(R.drawable.ic_bookmark_unsaved)
        // The icon is chosen from isSaved as it stands when tapped, while toggleFavorite only
        // flips isSaved after the API reports success.
        findViewById<ImageView>(ViewIds.favoriteButton).setOnClickListener {
            toggleFavorite()
            advert?.let {
                findViewById<ImageView>(ViewIds.favoriteButton).setImageResource(
                        if (it.isSaved) R.drawable.ic_bookmark_unsaved else R.drawable.ic_bookmark_saved)
            }
        }
    }

    /**
     * Inner class so onPostExecute, which runs on the main thread, can call showLocation on the
     * activity; geocoding itself runs in doInBackground off the main thread. Only the first
     * parameter is used.
     */
    private inner class GeocodeTask(private val context: Context) : AsyncTask<String, Int, LatLng?>() {
        override fun doInBackground(vararg params: String): LatLng? {
            val geocoder = Geocoder(context, Locale.getDefault())
            return RentalUtils.geocode(geocoder, params[0])
        }

        override fun onPostExecute(result: LatLng?) {
            showLocation(result)
        }
    }

    /**
     * Builds a new bottom sheet on each call; every option runs its action and then dismisses the
     * sheet.
     */
    private fun showOptions() {
        val dialog = BottomSheetDialog(this)
        val factory = LayoutInflater.from(this)
        val contentView = factory.inflate(R.layout.menu_option_view, null)
        contentView.findViewById<TextViewCustom>(ViewIds.optionMap).setOnClickListener {
            openMaps()
            dialog.dismiss()
        }
        contentView.findViewById<TextViewCustom>(ViewIds.optionCall).setOnClickListener {
            callPhone()
            dialog.dismiss()
        }
        contentView.findViewById<TextViewCustom>(ViewIds.optionShare).setOnClickListener {
            shareAdvert()
            dialog.dismiss()
        }
        contentView.findViewById<TextViewCustom>(ViewIds.optionSms).setOnClickListener {
            sendSms()
            dialog.dismiss()
        }

        val sourceType: String? = advert?.sourceType
        // Posts with a source type lose both the share option and its icon.
        if (!sourceType.isNullOrEmpty()) {
            contentView.findViewById<TextViewCustom>(ViewIds.optionShare).visibility = View.GONE
            contentView.findViewById<ImageView>(ViewIds.shareIcon).visibility = contentView.findViewById<TextViewCustom>(ViewIds.optionShare).visibility
        }
        dialog.setContentView(contentView)
        dialog.show()
    }

    /**
     * A null location leaves the coordinates and the map views as they were.
     */
    private fun showLocation(location: LatLng?) {
        location?.let {
            latitude = it.latitude
            longitude = it.longitude
            findViewById<ImageView>(ViewIds.mapImage).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.mapLabel).visibility = View.VISIBLE
            findViewById<ImageView>(ViewIds.mapIcon).visibility = View.VISIBLE
            val url = RentalUtils.buildMapLink(it)
            // The map image crossfades in over 1000 ms, and Glide is bound to the application
            // context rather than the activity.
            GlideApp.with(applicationContext).load(url).transition(DrawableTransitionOptions.withCrossFade(1000)).into(findViewById<ImageView>(ViewIds.mapImage))
        }
    }

    private fun openMaps() {
        advert?.let {
            // Same comma-joined address, district and province string that showAdvert sends to the
            // geocoder.
            val address = it.address + ", " + it.district + ", " + it.province
            Navigator.openMapLocation(this, latitude, longitude, address)
        }
    }

    private fun shareAdvert() {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        // When advert is null the extra text is null.
        shareIntent.putExtra(Intent.EXTRA_TEXT, advert?.let { it.buildShareContent() })
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Nhà Trọ 360")
        shareIntent.type = "text/plain"
        startActivity(shareIntent)
    }

    private fun recordAction() {
        preferences.saveAction()
    }

    /**
     * Opens the slideshow only when the post has images.
     */
    override fun onImageClick(position: Int) {
        advert?.let {
            if (it.images.isNotEmpty()) Navigator.openSlide(this, it)
        }
    }

    /**
     * Needs a non-empty phone; the action is recorded first, and the intent starts only when some
     * activity resolves it, otherwise nothing happens.
     */
    private fun sendSms() {
        advert?.let {
            if (it.contactPhone.isNotEmpty()) {
                recordAction()
                val smsIntent = Intent(Intent.ACTION_VIEW)
                smsIntent.type = "vnd.android-dir/mms-sms"
                smsIntent.putExtra("address", it.contactPhone)
                smsIntent.data = Uri.parse("sms:" + it.contactPhone)
                if (smsIntent.resolveActivity(packageManager) != null) {
                    startActivity(smsIntent)
                }
            }
        }
    }

    private fun callPhone() {
        val phoneLabel = getString(R.string.phone)
        RentalUtils.checkName(phoneLabel)
        advert?.let {
            if (it.contactPhone.isNotEmpty()) {
                recordAction()
                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call.
                val phoneIntent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", it.contactPhone, null))
                startActivity(phoneIntent)
            }
        }
    }

    /**
     * Runs from the API reply; returns if the screen is finishing or the description view is
     * absent, then makes the server copy the current advert for all later actions.
     */
    private fun showAdvert(data: RoomPost?) {
        if (finished) return
        val textDescription = findViewById<TextViewCustom>(ViewIds.descriptionText) ?: return
        advert = data
        data?.let {
            // Web-platform descriptions are parsed as HTML, using compact mode on Android N and
            // above and the single-argument form on older versions; other descriptions are shown
            // as plain text.
            if (it.platform == RoomPost.Platform.web.toString()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    textDescription.text = Html.fromHtml(it.description, Html.FROM_HTML_MODE_COMPACT)
                } else {
                    textDescription.text = Html.fromHtml(it.description)
                }
            } else {
                textDescription.text = it.description
            }

            if (it.images.isNotEmpty()) {
                // The indicator starts at 1/n and on each page change shows position plus one over
                // the image count, so position 2 of 5 images reads 3/5.
                val adapter: ImagePagerAdapter = ImagePagerAdapter(supportFragmentManager, it.images, this, false, this)
                findViewById<ViewPager>(ViewIds.imagePager).adapter = adapter
                findViewById<ViewPager>(ViewIds.imagePager)?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    }

                    override fun onPageSelected(position: Int) {
                        findViewById<TextView>(ViewIds.pageIndicator).text = "${position + 1}" + "/" + (it.images.size)
                    }

                    override fun onPageScrollStateChanged(state: Int) {
                    }
                })
                findViewById<TextView>(ViewIds.pageIndicator).text = "1" + "/" + "${it.images.size}"
            }

            // Here the saved icon follows isSaved directly.
            findViewById<ImageView>(ViewIds.favoriteButton).setImageResource(
                    if (it.isSaved) R.drawable.ic_bookmark_saved else R.drawable.ic_bookmark_unsaved)

            if (!it.utilities.isNullOrEmpty()) {
                findViewById<TextView>(ViewIds.utilityTitle).visibility = View.VISIBLE
                findViewById<RecyclerView>(ViewIds.utilityList).visibility = findViewById<TextView>(ViewIds.utilityTitle).visibility
                showUtilities(it.utilities)
            }

            // Cleared first, then filled with the fixed text plus the source type when one is
            // present.
            findViewById<TextViewCustom>(ViewIds.sourceText).text = ""
            if (!it.sourceType.isNullOrEmpty()) {
                findViewById<TextViewCustom>(ViewIds.sourceText).text = "Nguồn thông tin này được tổng hợp từ internet và được đăng tại: " + it.sourceType
                findViewById<TextViewCustom>(ViewIds.sourceText).visibility = View.VISIBLE
            }

            // A fresh banner ad request is made each time a record is shown.
            findViewById<AdView>(ViewIds.adView).let { adView ->
                adView.visibility = View.VISIBLE
                adView.loadAd(AdRequest.Builder().build())
            }
            // The geocode result reaches showLocation through onPostExecute.
            GeocodeTask(this).execute(it.address + ", " + it.district + ", " + it.province)
        }
    }

    private fun toggleFavorite() {
        advert?.let { targetAdvert ->
            // 1 asks to save the advert, 0 to remove it
            val mode = if (targetAdvert.isSaved) 0 else 1
            // isSaved flips only when the response status is true; an error shows its message, and
            // a false status changes nothing.
            apiService.addBookmark(targetAdvert.postId, mode, object : ResultCallback<ApiResponse> {
                override fun onError(message: String) {
                    showToast(message)
                }

                override fun onSuccess(data: ApiResponse) {
                    if (data.isStatus) {
                        targetAdvert.isSaved = !targetAdvert.isSaved
                        showToast(data.message)
                    }
                }
            })
        }
    }

    override fun showItems(action: FeedItemType) {

    }

    /**
     * Fetches the full record by postId; the related list and its title become visible only when
     * related posts come back, and they are appended to items, not swapped in.
     */
    private fun loadAdverts(advertId: Int) {
        apiService.getAdvert(advertId, object : ResultCallback<AdvertResponse> {
            override fun onError(message: String) {
                showToast(message)
            }

            override fun onSuccess(data: AdvertResponse) {
                data.advert?.let { showAdvert(it) }
                if (!data.relatedPosts.isEmpty()) {
                    items.addAll(data.relatedPosts)
                    advertAdapter.notifyDataSetChanged()
                    findViewById<TextView>(ViewIds.relatedTitle).visibility = View.VISIBLE
                    findViewById<RecyclerView>(ViewIds.relatedList).visibility = View.VISIBLE
                }
            }
        })
    }

    override fun onLinkClick(url: String) {

    }

    /**
     * True only while the related list is not scrolling.
     */
    override fun isListIdle(): Boolean {
        return findViewById<RecyclerView>(ViewIds.relatedList).scrollState == RecyclerView.SCROLL_STATE_IDLE
    }

    override fun onRoomClick(advert: RoomPost) {
        Navigator.openRoom(this, advert, true)
    }

    /**
     * Marks options whose code appears in the comma-separated string. For "1,4", the first option
     * coded "1" and the first coded "4" are selected and the title shows (2). The count is the
     * number of codes, including any that match nothing, and the split does not trim, so " 4"
     * matches no code.
     */
    private fun showUtilities(utilities: String?) {
        if (utilities.isNullOrEmpty()) return
        // A fresh option list each call, so earlier selections do not carry over.
        val items: ArrayList<FilterOption> = RentalUtils.getUtilityOptions(this)
        val codes = utilities.split(",")
        if (codes.size > 0) {
            for (i in 0..codes.size - 1) {
                val data = items.filter { codes[i].equals(it.code) }
                // Only the first option with a matching code is marked.
                data.firstOrNull()?.selected = true
            }
        }
        findViewById<TextView>(ViewIds.utilityTitle).text = getString(R.string.utility_title) + " (" + "${codes.size}" + ")"
        utilityAdapter.replaceItems(items)
        findViewById<ScrollView>(ViewIds.scrollView).smoothScrollTo(0, 0)
    }
}
