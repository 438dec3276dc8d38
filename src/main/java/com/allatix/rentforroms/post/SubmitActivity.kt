/*
 * Runs the screen that sends a room post or update and then its photos, and shows the outcome.
 * onCreate reads a serialized PostRequest and a room id from the intent, where id 0 selects
 * creating and any other id selects updating. startSubmit sends the room, and a response with a
 * positive status leads to uploadPhotos. uploadPhotos stores the response, copies the advert's
 * postId into the request and uploads the photos. Success and error both reuse the same status
 * animation, text and buttons. The flags roomSaved and showingSuccess, with the stored result,
 * decide whether the action button opens the room, resubmits everything or retries only the photo
 * upload.
 */
package com.allatix.rentforroms.post

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.core.content.ContextCompat
import app.ViewIds
import app.auth.BaseActivity
import c.c.a.nav.EventType
import c.c.a.nav.NavigationEvent
import c.c.a.nav.ResultCallback
import app.model.AdvertResponse
import app.model.ApiResponse
import app.model.PostRequest
import app.model.RoomPost
import com.airbnb.lottie.LottieAnimationView
import com.allatix.rentforroms.R
import com.allatix.rentforroms.customs.ButtonCustom
import com.allatix.rentforroms.customs.TextViewCustom
import com.allatix.rentforroms.utils.Navigator
import com.allatix.rentforroms.utils.RentalUtils
import org.greenrobot.eventbus.EventBus

class SubmitActivity : BaseActivity() {

    /**
     * Set only in onCreate from the "REQUEST_POST" extra. While it is null, postRoom and
     * updateRoom send nothing.
     */
    private var request: PostRequest? = null

    /**
     * Zero picks the create path and the create wording in every message; any other value is
     * passed to updateRoom as the room to change.
     */
    private var roomId = 0

    /**
     * The advert from the last successful room response; shareRoom does nothing while it is null.
     */
    private var room: RoomPost? = null

    /**
     * Once true, the back key finishes the screen even though ignoreBack is still set.
     */
    private var succeeded = false

    private var roomSaved = false

    /**
     * Combined with roomSaved, this makes the action button open the room instead of retrying.
     */
    private var showingSuccess = false

    /**
     * Kept so a photo retry can call uploadPhotos again without resending the room.
     */
    private var result: AdvertResponse? = null

    /**
     * Status text for the photo phase. It is assigned at the end of onCreate and again before each
     * photo retry.
     */
    private var progressMessage: String = ""

    // While true the back key is ignored; it is cleared once an error is shown.
    private var ignoreBack=true

    /**
     * Final step of a full success. It swaps the animation to a check mark, and the wording
     * depends on roomId. It shows the share and action buttons, posts FINISHPOST on the default
     * EventBus and shows the interstitial loaded in onCreate.
     */
    private fun showSuccess() {
        showingSuccess = true
        findViewById<LottieAnimationView>(ViewIds.statusAnimation).progress = 1f
        findViewById<LottieAnimationView>(ViewIds.statusAnimation).setAnimation("animation/CheckMark.json")
        findViewById<TextViewCustom>(ViewIds.statusText).text =
            getString(if (roomId == 0) R.string.post_room_success else R.string.update_room_success)
        findViewById<ButtonCustom>(ViewIds.closeButton).visibility = View.VISIBLE
        findViewById<Button>(ViewIds.actionButton).visibility = View.VISIBLE
        findViewById<Button>(ViewIds.shareButton).visibility = View.VISIBLE
        findViewById<Button>(ViewIds.actionButton).text =
            getString(if (roomId == 0) R.string.review_just_post else R.string.review_just_update)
        findViewById<Button>(ViewIds.actionButton).setBackgroundColor(ContextCompat.getColor(this, R.color.main))
        EventBus.getDefault().post(NavigationEvent(EventType.FINISHPOST))
        succeeded = true
        showInterstitialAd()
    }

    /**
     * Sends the room's share text as a plain-text ACTION_SEND intent. It only does so after
     * uploadPhotos has stored an advert in room.
     */
    private fun shareRoom() {
        val sharingIntent = Intent()
        sharingIntent.action = Intent.ACTION_SEND
        room?.let {
            sharingIntent.putExtra(Intent.EXTRA_TEXT, it.buildShareContent())
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Nhà Trọ 360")
            sharingIntent.type = "text/plain"
            startActivity(sharingIntent)
        }
    }

    private fun startSubmit() {
        if (roomId == 0) {
            findViewById<TextViewCustom>(ViewIds.statusText).text = getString(R.string.creating_room_label)
            postRoom()
        } else {
            findViewById<TextViewCustom>(ViewIds.statusText).text = getString(R.string.updating_room_label)
            updateRoom()
        }
    }

    /**
     * A reply with isStatus false is handled like a transport error: the error screen is shown and
     * an analytics event tagged "PostRoom" is logged with the message.
     */
    private fun postRoom() {
        request?.let {
            apiService.postRoom(it, object : ResultCallback<AdvertResponse> {
                override fun onSuccess(data: AdvertResponse) {
                    if (data.isStatus) {
                        uploadPhotos(data)
                    } else {
                        displayError(data.message)
                        trackEvent("PostRoom", data.message)
                    }
                }

                override fun onError(message: String) {
                    displayError(message)
                    trackEvent("PostRoom", message)
                }
            })
        }
    }

    private fun trackEvent(act: String, message: String) {
        RentalUtils.logAnalytics(this, act, message)
    }


    /**
     * Same flow as postRoom, but roomId is sent along and failures are tagged "UpdateRoom".
     */
    private fun updateRoom() {
        request?.let {
            apiService.updateRoom(it, roomId, object : ResultCallback<AdvertResponse> {
                override fun onSuccess(data: AdvertResponse) {
                    if (data.isStatus) {
                        uploadPhotos(data)
                    } else {
                        displayError(data.message)
                        trackEvent("UpdateRoom", data.message)
                    }
                }

                override fun onError(message: String) {
                    displayError(message)
                    trackEvent("UpdateRoom",message)
                }
            })
        }
    }


    private fun uploadPhotos(data: AdvertResponse) {
        // Both flags are set before the photo request, so a photo failure leaves roomSaved true and
        // the retry path skips the room save.
        roomSaved = true
        result = data
        // When the response has no advert, no photo upload can start, so the error is shown.
        data.advert?.let { advert ->
            room = advert
            findViewById<TextViewCustom>(ViewIds.statusText).text = progressMessage
            request?.let {
                // The photo request carries the postId of the advert that was just saved.
                it.postId = advert.postId
                apiService.uploadPhotos(it, object : ResultCallback<ApiResponse> {
                    override fun onSuccess(data: ApiResponse) {
                        if (data.isStatus) {
                            showSuccess()
                        } else {
                            displayError(data.message)
                            trackEvent("UploadPhotos",data.message)
                        }
                    }

                    override fun onError(message: String) {
                        displayError(message)
                        trackEvent("UploadPhotos",message)
                    }

                })
            }

        } ?: displayError(getString(R.string.error))
    }

    /**
     * Clears ignoreBack so back works again. It turns the action button into a retry button with
     * the mainadd colour; which retry runs depends on roomSaved.
     */
    private fun displayError(message: String) {
        ignoreBack = false
        findViewById<LottieAnimationView>(ViewIds.statusAnimation).progress = 1f
        findViewById<LottieAnimationView>(ViewIds.statusAnimation).setAnimation("animation/Error.json")
        findViewById<TextViewCustom>(ViewIds.statusText).text = message
        findViewById<ButtonCustom>(ViewIds.closeButton).visibility = View.VISIBLE
        findViewById<Button>(ViewIds.actionButton).visibility = View.VISIBLE
        findViewById<Button>(ViewIds.actionButton).text = "Đăng tin lại"
        findViewById<Button>(ViewIds.actionButton).setBackgroundColor(ContextCompat.getColor(this, R.color.mainadd))
    }

    private fun showLoading() {
        findViewById<LottieAnimationView>(ViewIds.statusAnimation).setAnimation("animation/Loading.json")
    }

    /**
     * Before any result, back does nothing. After an error, the normal back handling runs. After
     * success, finish() runs, and if an earlier error had cleared ignoreBack, the normal handling
     * runs as well.
     */
    override fun onBackPressed() {
        if(!ignoreBack)
        super.onBackPressed()
        if(succeeded) finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_submit_view)
        // Without this extra, nothing is submitted and the screen keeps its initial layout.
        val requestExtra = intent.getSerializableExtra("REQUEST_POST")
        roomId = intent.getIntExtra("ROOM_ID_POST", 0)
        loadInterstitialAd()
        if (requestExtra != null) {
            request = requestExtra as PostRequest
            startSubmit()
        }
        findViewById<ButtonCustom>(ViewIds.closeButton).setOnClickListener {
            finish()
        }
        findViewById<Button>(ViewIds.actionButton).setOnClickListener {
            // There are three cases: the room and photos are done, so the room opens; the room was
            // never saved, so the whole submission repeats; or the room was saved and only the
            // photos are retried.
            if (roomSaved && showingSuccess) {
                Navigator.openRoom(this, room)
            } else if (!roomSaved) {
                showLoading()
                startSubmit()
            } else {
                // The room was saved but its photos failed: retry only the upload.
                result?.let {
                    showLoading()
                    progressMessage = if(roomId == 0) getString(R.string.upload_photo_label) else getString(R.string.updating_photo_label)
                    uploadPhotos(it)
                }
            }
        }
        findViewById<Button>(ViewIds.shareButton).setOnClickListener {
            shareRoom()
        }
        progressMessage = if(roomId == 0) getString(R.string.upload_photo_label) else getString(R.string.updating_photo_label)
    }
}
