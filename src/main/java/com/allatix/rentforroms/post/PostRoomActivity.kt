/*
 * Runs a four-step wizard for posting or editing a room listing: location (step 0), information
 * (1), images (2) and confirmation (3), each shown as a fragment in the navigation host
 * `ViewIds.navPost`. The Next button asks the visible fragment to validate, then moves the
 * `StepperIndicator` forward; the last step hands the assembled `PostRequest` to
 * `Navigator.openSubmit`. Fragments report their data through EventBus `NavigationEvent`s, which
 * `onEvent` merges into the shared `request`. An `EDIT_ROOM` intent extra switches to edit mode:
 * the advert is fetched again and the room is passed to fragments instead of the in-progress
 * request.
 */
package com.allatix.rentforroms.post

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.location.Geocoder
import android.os.AsyncTask
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.NavHostFragment
import com.badoualy.stepperindicator.StepperIndicator
import com.allatix.rentforroms.R
import com.allatix.rentforroms.post.views.ChooseImagesFragment
import com.allatix.rentforroms.post.views.ConfirmationFragment
import com.allatix.rentforroms.post.views.InformationFragment
import com.allatix.rentforroms.post.views.LocationPostFragment
import com.allatix.rentforroms.post.views.LocationPostMarker
import com.allatix.rentforroms.utils.Navigator
import com.allatix.rentforroms.utils.RentalUtils
import com.google.android.gms.maps.model.LatLng
import app.ViewIds
import c.c.a.nav.EventType
import c.c.a.nav.NavigationEvent
import c.c.a.nav.ResultCallback
import app.auth.PhotoPickerActivity
import app.model.AdvertResponse
import app.model.PostRequest
import app.model.RoomPost
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Locale

class PostRoomActivity : PhotoPickerActivity() {

    /**
     * Accumulates every step's input; created at the end of `onCreate`, so no event handler or
     * button may touch it before then.
     */
    private lateinit  var request: PostRequest
    private var stepLimit = 99
    private var delegate: LocationPostMarker? = null
    /**
     * Non-null means edit mode: it picks the bundle key in `navigateTo`, the post id in
     * `submitRequest`, the button labels and the back-dialog text.
     */
    var editRoom:RoomPost? = null

    /**
     * Copies what the visible fragment currently holds into `request` without waiting for it to
     * post an event, so data typed on a step survives going Back. Only the confirmation and images
     * fragments are read; other steps change nothing.
     */
    private fun syncRequestFromFragment() {
        when (val current = supportFragmentManager.findFragmentById(ViewIds.navPost)!!.childFragmentManager.primaryNavigationFragment) {
            is ConfirmationFragment -> {
                val data = current.collectFormData()
                request.title = data.title
                request.name = data.name
                request.contactPhone = data.contactPhone
                request.description = data.description
            }
            is ChooseImagesFragment -> {
                val room = current.buildCachedRoom()
                // The thumbnail index is copied as the fragment reports it, without the +1 that
                // `applyPostEvent` adds for POSTIMAGES.
                request.photoPaths = room.photoPaths
                request.thumbnailIndex = room.thumbnailIndex
                request.photos = room.photos
            }
        }
    }

    /**
     * Reloads the advert being edited behind a loading dialog; an error or a false status shows
     * the message and closes the activity.
     */
    private fun fetchEditRoom(postId: Int) {
        showLoadingDialog()
        apiService.getAdvert(postId, object : ResultCallback<AdvertResponse> {
            override fun onError(message: String) {
                dismissLoadingDialog()
                showToast(message)
                finish()
            }

            override fun onSuccess(result: AdvertResponse) {
                dismissLoadingDialog()
                // The callback can arrive after the view is torn down; with no nav host there is
                // nothing to update.
                if (supportFragmentManager.findFragmentById(ViewIds.navPost) == null) return
                if (result.isStatus) {
                    // A true status with a null advert returns quietly, leaving `editRoom` as
                    // passed in the intent.
                    val room = result.advert ?: return
                    this@PostRoomActivity.editRoom = room
                    val current = supportFragmentManager.findFragmentById(ViewIds.navPost)!!.childFragmentManager.primaryNavigationFragment
                    // Only an information step that is already visible gets the fetched utilities;
                    // other fragments receive the room through the navigation bundle instead.
                    if (current is InformationFragment) {
                        current.loadUtilities(room.utilities)
                    }
                } else {
                    showToast(result.message)
                    finish()
                }
            }
        })
    }

    fun setDelegate(delegate: LocationPostMarker) {
        this.delegate = delegate
    }

    /**
     * Joins the address parts into one query, e.g. address "12 Main St", district "D1", province
     * "P" gives "12 Main St, D1, P", and geocodes it off the main thread.
     */
    private fun geocodeAddress() {
        GeocodeTask(this@PostRoomActivity).execute(
            StringBuilder().append(request.address)
                .append(", ").append(request.district)
                .append(", ").append(request.province)
                .toString()
        )
    }

    /**
     * Delegates the Next check to whichever fragment is visible; an unknown fragment type lets the
     * wizard advance.
     */
    private fun validateCurrentStep(): Boolean {
        return when (val current = supportFragmentManager.findFragmentById(ViewIds.navPost)!!.childFragmentManager.primaryNavigationFragment) {
            is InformationFragment -> current.validateAndSubmit()
            is ChooseImagesFragment -> current.postImages()
            is ConfirmationFragment -> current.validateAndPost()
            is LocationPostFragment -> current.validate()
            else -> true
        }
    }

    /**
     * Reuses a destination already on the back stack by popping back to it (inclusive = false
     * keeps the destination itself). Only when it is not there does it navigate fresh, passing the
     * edited room under `EDIT_ROOM` or the in-progress request under `CACHE_ROOM`.
     */
    private fun navigateTo(destId: Int) {
        if (!NavHostFragment.findNavController(supportFragmentManager.findFragmentById(ViewIds.navPost)!!)
                .popBackStack(destId, false)
        ) {
            if (editRoom != null) {
                if (!NavHostFragment.findNavController(supportFragmentManager.findFragmentById(ViewIds.navPost)!!)
                        .popBackStack(destId, false)
                ) {
                    val bundle = Bundle().apply {
                        putSerializable("EDIT_ROOM", editRoom)
                    }
                    NavHostFragment.findNavController(supportFragmentManager.findFragmentById(ViewIds.navPost)!!)
                        .navigate(destId, bundle, RentalUtils.navOptions())
                }
            } else {
                if (!NavHostFragment.findNavController(supportFragmentManager.findFragmentById(ViewIds.navPost)!!)
                        .popBackStack(destId, false)
                ) {
                    val bundle = Bundle().apply {
                        putSerializable("CACHE_ROOM", request)
                    }
                    NavHostFragment.findNavController(supportFragmentManager.findFragmentById(ViewIds.navPost)!!)
                        .navigate(destId, bundle, RentalUtils.navOptions())
                }
            }
        }
    }

    private fun submitRequest() {
        // Post id 0 marks a new listing; an edited listing sends its own id.
        val postId = editRoom?.postId ?: 0
        Navigator.openSubmit(this@PostRoomActivity, request, postId)
    }

    /**
     * Merges one fragment's posted data into `request`; an event without data is ignored entirely.
     */
    private fun applyPostEvent(event: NavigationEvent) {
        val post = event.data ?: return
        when (event.action) {
            EventType.POSTINFO -> {
                val info = event.data ?: return
                request.shareRoom = info.shareRoom
                request.propertyType = info.propertyType
                request.price = info.price
                request.size = info.size
                request.utilities = info.utilities
            }
            EventType.POSTCONFIRM -> {
                request.title = post.title
                request.name = post.name
                request.contactPhone = post.contactPhone
                request.description = post.description
            }
            EventType.POSTIMAGES -> {
                request.photoPaths = post.photoPaths
                // Stored one higher than the fragment's index, e.g. the first photo (0) is sent as
                // 1; Back from the confirmation step subtracts it again so the images step sees
                // its own numbering.
                request.thumbnailIndex = post.thumbnailIndex + 1
                request.photos = post.photos
                request.thumbnailId = post.thumbnailId
                // Appends rather than replaces, so ids from earlier image posts stay queued for
                // deletion.
                request.photosToDelete.addAll(post.photosToDelete)
            }
            EventType.POSTLOCATION -> {
                val info = event.data ?: return
                request.address = info.address
                request.province = info.province
                request.district = info.district
                request.provinceId = info.provinceId
                request.districtId = info.districtId
                request.ward = info.ward
                request.street = info.street
                request.latitude = info.latitude
                request.longitude = info.longitude
                // Runs after the coordinates are copied, so a successful geocode later overwrites
                // the latitude and longitude set here.
                geocodeAddress()
            }
            else -> {}
        }
    }

    /**
     * Resets the back label and the three step labels to grey, then highlights labels and sets
     * button texts for the current step.
     */
    private fun updateStepColors() {
        findViewById<TextView>(ViewIds.tvBack).setTextColor(ContextCompat.getColor(this@PostRoomActivity, R.color.main_grey))
        findViewById<TextView>(ViewIds.tvStepConfirm).setTextColor(ContextCompat.getColor(this@PostRoomActivity, R.color.main_grey))
        findViewById<TextView>(ViewIds.tvStepInfo).setTextColor(ContextCompat.getColor(this@PostRoomActivity, R.color.main_grey))
        findViewById<TextView>(ViewIds.tvStepImages).setTextColor(ContextCompat.getColor(this@PostRoomActivity, R.color.main_grey))
        when (findViewById<StepperIndicator>(ViewIds.stepperIndicator).currentStep) {
            0 -> {
                findViewById<TextView>(ViewIds.tvBack).text = getString(R.string.cancel)
                // On the first step Back cancels the whole post, so it reads "cancel" in red.
                findViewById<TextView>(ViewIds.tvBack).setTextColor(Color.RED)
                findViewById<TextView>(ViewIds.tvNext).text = getString(R.string.next_step)
            }
            1 -> {
                findViewById<TextView>(ViewIds.tvBack).text = getString(R.string.comeback)
                findViewById<TextView>(ViewIds.tvNext).text = getString(R.string.next_step)
                findViewById<TextView>(ViewIds.tvStepInfo).setTextColor(ContextCompat.getColor(this@PostRoomActivity, R.color.main))
            }
            2 -> {
                findViewById<TextView>(ViewIds.tvBack).text = getString(R.string.comeback)
                findViewById<TextView>(ViewIds.tvNext).text = getString(R.string.next_step)
                findViewById<TextView>(ViewIds.tvStepInfo).setTextColor(ContextCompat.getColor(this@PostRoomActivity, R.color.main))
                findViewById<TextView>(ViewIds.tvStepImages).setTextColor(ContextCompat.getColor(this@PostRoomActivity, R.color.main))
            }
            3 -> {
                findViewById<TextView>(ViewIds.tvBack).text = getString(R.string.comeback)
                findViewById<TextView>(ViewIds.tvNext).text = getString(R.string.dangphongngay)
                // In edit mode the final button says update instead of post.
                if (editRoom != null) {
                    findViewById<TextView>(ViewIds.tvNext).text = getString(R.string.update_room)
                }
                findViewById<TextView>(ViewIds.tvStepConfirm).setTextColor(ContextCompat.getColor(this@PostRoomActivity, R.color.main))
                findViewById<TextView>(ViewIds.tvStepImages).setTextColor(ContextCompat.getColor(this@PostRoomActivity, R.color.main))
                findViewById<TextView>(ViewIds.tvStepInfo).setTextColor(ContextCompat.getColor(this@PostRoomActivity, R.color.main))
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // Picks the cancel-update or cancel-post wording by mode; only "yes" finishes the
        // activity.
        val messageResId = if (editRoom != null) R.string.cancel_update_room else R.string.cancel_post_room
        AlertDialog.Builder(this@PostRoomActivity)
            .setMessage(getString(messageResId))
            .setNegativeButton(getString(R.string.no)) { _, _ -> }
            .setPositiveButton(getString(R.string.yes)) { _, _ ->
                finish()
            }
            .show()
            .getButton(DialogInterface.BUTTON_POSITIVE)
            .setTextColor(ContextCompat.getColor(this@PostRoomActivity, R.color.red_color))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_room)
        findViewById<StepperIndicator>(ViewIds.stepperIndicator).currentStep = 0
        // Registration is paired with `unregister` in `onDestroy`.
        EventBus.getDefault().register(this@PostRoomActivity)

        findViewById<Button>(ViewIds.btnNext).setOnClickListener {
            // The stepper only moves when the visible fragment accepts its input; on step 3 it
            // stays put and the request is submitted.
            if (validateCurrentStep()) {
                when (findViewById<StepperIndicator>(ViewIds.stepperIndicator).currentStep) {
                    0 -> {
                        navigateTo(R.id.informationFragment)
                        findViewById<StepperIndicator>(ViewIds.stepperIndicator).currentStep = 1
                    }
                    1 -> {
                        navigateTo(R.id.chooseImagesFragment)
                        findViewById<StepperIndicator>(ViewIds.stepperIndicator).currentStep = 2
                    }
                    2 -> {
                        navigateTo(R.id.confirmationFragment)
                        findViewById<StepperIndicator>(ViewIds.stepperIndicator).currentStep = 3
                    }
                    3 -> {
                        submitRequest()
                    }
                }
                updateStepColors()
            }
        }

        findViewById<Button>(ViewIds.btnBack).setOnClickListener {
            hideKeyboard()
            // In edit mode the fragments are seeded from the room, so nothing is copied back into
            // `request`.
            if (editRoom == null) {
                syncRequestFromFragment()
            }
            when (findViewById<StepperIndicator>(ViewIds.stepperIndicator).currentStep) {
                0 -> {
                    // Back on the first step shows the same cancel dialog as the system Back key.
                    onBackPressed()
                }
                1 -> {
                    navigateTo(R.id.locationPostFragment)
                    findViewById<StepperIndicator>(ViewIds.stepperIndicator).currentStep = 0
                }
                2 -> {
                    navigateTo(R.id.informationFragment)
                    findViewById<StepperIndicator>(ViewIds.stepperIndicator).currentStep = 1
                }
                3 -> {
                    // Undo the offset added when the images step was posted
                    request.thumbnailIndex = request.thumbnailIndex - 1
                    navigateTo(R.id.chooseImagesFragment)
                    findViewById<StepperIndicator>(ViewIds.stepperIndicator).currentStep = 2
                }
            }
            updateStepColors()
        }

        // The intent extra shadows the `editRoom` property here; the property is set explicitly
        // below.
        val editRoom = intent.getSerializableExtra("EDIT_ROOM")
        val navController = NavHostFragment.findNavController(supportFragmentManager.findFragmentById(ViewIds.navPost)!!)
        val navGraph = navController.graph
        // The wizard always starts at the location step, set before the graph is installed.
        navGraph.setStartDestination(R.id.locationPostFragment)

        if (editRoom != null) {
            editRoom as RoomPost
            this.editRoom = editRoom
            editRoom.let { room ->
                fetchEditRoom(room.postId)
                val bundle = Bundle().apply { putSerializable("EDIT_ROOM", room) }
                // Installing the graph with this bundle gives the start fragment the room as its
                // arguments.
                navController.setGraph(navGraph, bundle)
            }
        } else {
            navController.setGraph(navGraph)
        }
        // Created after the graph is set, so a new post and an edit both start from an empty
        // request that fragment events fill in.
        this@PostRoomActivity.request = PostRequest()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this@PostRoomActivity)
    }


    /**
     * Delivered on the main thread, so the merge and `finish()` can touch views and `request`
     * directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: NavigationEvent) {
        when (event.action) {
            EventType.POSTINFO,
            EventType.POSTCONFIRM,
            EventType.POSTIMAGES,
            EventType.POSTLOCATION -> {
                hideKeyboard()
                applyPostEvent(event)
            }
            // Lets a later screen close the wizard.
            EventType.FINISHPOST -> {
                finish()
            }
            else -> {}
        }
    }

    /**
     * Inner class, so it writes straight into the activity's `request`.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class GeocodeTask(private val context: Context): AsyncTask<String, Int, LatLng?>() {
        override fun doInBackground(vararg params: String): LatLng? {
            val geocoder = Geocoder(context, Locale.getDefault())
            // Only the first parameter is geocoded; `geocodeAddress` passes exactly one string.
            return RentalUtils.geocode(geocoder, params[0])
        }

        /**
         * Runs on the main thread; coordinates are stored as strings and replaced only when a
         * result is found, while `saveLocation` is called even with null.
         */
        override fun onPostExecute(result: LatLng?) {
            if (result != null) {
                request.latitude = result.latitude.toString()
                request.longitude = result.longitude.toString()
            }
            RentalUtils.saveLocation(result)
        }
    }
}
