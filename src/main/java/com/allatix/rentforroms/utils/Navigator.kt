/*
 * Starts the app's screens. Each companion function builds an explicit Intent, attaches the extras
 * the target screen reads, starts it and applies the fade_in/slide_out transition. Most take a
 * nullable Activity and do nothing when it is null. Some also finish the caller: openHome clears
 * the whole task, openTutorial always finishes, openSignIn finishes only when isStartHome is true,
 * and openRoom finishes unless keepCaller is set. Social sign-in is forwarded to LoginActivity.
 * @Suppress("DEPRECATION") silences deprecation warnings across the class.
 */
package com.allatix.rentforroms.utils

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import app.auth.LoginActivity

import com.allatix.rentforroms.R
import com.allatix.rentforroms.activitis.ForgotPasswordActivity
import com.allatix.rentforroms.activitis.SignInActivity
import com.allatix.rentforroms.activitis.SignUpActivity
import com.allatix.rentforroms.activitis.SlideActivity
import com.allatix.rentforroms.activitis.TerconditionActivity
import com.allatix.rentforroms.activitis.TutorialActivity
import com.allatix.rentforroms.features.HomeActivity
import com.allatix.rentforroms.features.MapLocationActivity
import com.allatix.rentforroms.features.RoomActivity
import com.allatix.rentforroms.post.PostRoomActivity
import com.allatix.rentforroms.post.SubmitActivity
import app.model.PostRequest
import app.model.RoomPost

@Suppress("DEPRECATION")
class Navigator {
    companion object {
        /**
         * Coordinates and address go as LAT, LNG and ADDRESS extras, and the caller stays on the
         * back stack. Unlike most functions here, this one takes a non-null Activity.
         */
        fun openMapLocation(context : Activity, lat : Double, lng : Double , address : String) {
            val intent = Intent(context, MapLocationActivity::class.java)
            intent.putExtra("LAT",lat)
            intent.putExtra("LNG",lng)
            intent.putExtra("ADDRESS",address)

            context.startActivity(intent)
            context.overridePendingTransition(R.anim.fade_in, R.anim.slide_out)
        }
        fun openSignIn(activity : Activity? , isStartHome: Boolean = false) {
            activity?.let {
                val intent = Intent(activity,SignInActivity::class.java)
                // IS_START carries isStartHome to SignInActivity. When it is true, the caller is
                // finished so that Back does not return to it.
                intent.putExtra("IS_START", isStartHome)
                it.startActivity(intent)
                it.overridePendingTransition(R.anim.fade_in, R.anim.slide_out)
                if(isStartHome) {
                    it.finish()
                }
            }
        }

        fun openSubmit(activity : Activity? , req : PostRequest, roomId : Int) {
            activity?.let {
                val intent = Intent(activity,SubmitActivity::class.java)
                // putExtra accepts req only because PostRequest is Serializable or Parcelable. The
                // room id travels separately as ROOM_ID_POST.
                intent.putExtra("REQUEST_POST", req)
                intent.putExtra("ROOM_ID_POST", roomId)
                it.startActivity(intent)
                it.overridePendingTransition(R.anim.fade_in, R.anim.slide_out)

            }
        }

        fun openSignUp(activity : Activity? ) {
            activity?.let {
                val intent = Intent(activity,SignUpActivity::class.java)
                it.startActivity(intent)
                it.overridePendingTransition(R.anim.fade_in, R.anim.slide_out)

            }
        }

        fun openForgotPassword(activity : Activity?) {
            activity?.let {
                val intent = Intent(activity,ForgotPasswordActivity::class.java)
                it.startActivity(intent)
                it.overridePendingTransition(R.anim.fade_in, R.anim.slide_out)

            }
        }

        fun openTerms(activity : Activity?) {
            activity?.let {
                val intent = Intent(activity,TerconditionActivity::class.java)
                it.startActivity(intent)
                it.overridePendingTransition(R.anim.fade_in, R.anim.slide_out)

            }
        }

        fun openHome(activity : Activity?) {
            activity?.let {
                val intent = Intent(activity,HomeActivity::class.java)
                // NEW_TASK together with CLEAR_TASK drops every activity already in the task, so
                // HomeActivity becomes the only screen.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                it.startActivity(intent)
                it.overridePendingTransition(R.anim.fade_in, R.anim.slide_out)
                it.finish()

            }
        }

        fun openSlide(activity : Activity? , advert : RoomPost ) {
            activity?.let {
                val intent = Intent(activity,SlideActivity::class.java)
                // The whole post is passed under the key advert.
                intent.putExtra("advert", advert)
                it.startActivity(intent)
                it.overridePendingTransition(R.anim.fade_in, R.anim.slide_out)

            }
        }

        /**
         * Here the caller is finished by default; pass keepCaller = true to keep it on the back
         * stack.
         */
        fun openRoom(activity : Activity? , advert : RoomPost?,keepCaller: Boolean = false) {
            activity?.let {
                val intent = Intent(activity,RoomActivity::class.java)
                // With a null advert the intent carries no ARG_ADVERT extra.
                advert?.let { intent.putExtra("ARG_ADVERT", it) }
                it.startActivity(intent)
                it.overridePendingTransition(R.anim.fade_in, R.anim.slide_out)
                if (!keepCaller) {
                    it.finish()
                }

            }
        }

        fun openPostRoom(activity : Activity? , room : RoomPost?) {
            activity?.let {
                val intent = Intent(activity,PostRoomActivity::class.java)
                // EDIT_ROOM is set only when a room is given; without it the screen opens with no
                // room extra.
                room?.let { intent.putExtra("EDIT_ROOM", it) }

                it.startActivity(intent)
                it.overridePendingTransition(R.anim.fade_in, R.anim.slide_out)

            }
        }

        /** Social sign-in entries of the sign-in and sign-up screens, carried out by LoginActivity. */
        fun openGoogle(activity : LoginActivity) = activity.startGoogleSignIn()

        /**
         * Like openGoogle, this only forwards to the given LoginActivity, so it cannot be called
         * with another Activity type.
         */
        fun openFacebook(activity : LoginActivity) = activity.triggerFacebookLogin()

        /** The app has no Twitter sign-in: says so. */
        fun openTwitter(activity : Activity) {
            // Uses the same action_not_available message as the fallback in openCustomTab.
            Toast.makeText(activity, activity.getString(R.string.action_not_available), Toast.LENGTH_LONG).show()
        }

        /**
         * Takes a non-null Activity, which is always finished after the tutorial starts.
         */
        fun openTutorial(context: Activity) {
            val intent = Intent(context,TutorialActivity::class.java)
            context.startActivity(intent)
            context.overridePendingTransition(R.anim.fade_in, R.anim.slide_out)
            context.finish()
        }
    }
}
