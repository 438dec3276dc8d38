/*
 * Lets the user edit email, names, phone and avatar, starting from the user stored in preferences.
 * onActivityCreated wires the back, avatar and save taps, then binds the stored user into the
 * fields. Tapping the avatar asks the host activity to open an image picker, and the chosen image
 * arrives in onLocationsLoaded, which records its path and previews it. Saving checks the fields
 * in order, sends them with the last picked path to the API service, and on success fetches the
 * profile again and stores the returned user in preferences.
 */
package com.allatix.rentforroms.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import app.auth.PhotoPickerActivity
import app.auth.PostEditorFragment
import app.model.ApiResponse
import app.model.LoginResponse
import c.c.a.nav.EventType
import c.c.a.nav.NavigationEvent
import c.c.a.nav.ResultCallback
import com.esafirm.imagepicker.model.Image

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.allatix.rentforroms.R
import com.allatix.rentforroms.customs.ButtonCustom
import com.allatix.rentforroms.customs.EditTextCustom
import com.allatix.rentforroms.post.views.LocationsLoadedListener
import com.allatix.rentforroms.utils.RentalUtils

import org.greenrobot.eventbus.EventBus

class EditProfileFragment : PostEditorFragment(), LocationsLoadedListener {

    /**
     * Path of the last picked image, sent as is by saveProfile even when no photo was picked.
     */
    private var avatarPath: String = ""

    companion object {

        @JvmStatic
        fun newInstance(): EditProfileFragment {
            val fragment = EditProfileFragment()
            // Gives the fragment an empty arguments bundle.
            fragment.arguments = Bundle()
            return fragment
        }

        /**
         * Uses the avatar path held at the moment of the tap.
         */
        @JvmStatic private fun onSaveClick(fragment: EditProfileFragment, view: View) {
            fragment.saveProfile(fragment.avatarPath)
        }

        @JvmStatic private fun onAvatarClick(fragment: EditProfileFragment, view: View) {
            fragment.pickPhoto()
        }

        /**
         * Bound to the header back arrow; posts an ONBACKINFO navigation event on the default
         * EventBus.
         */
        @JvmStatic private fun onBackInfoClick(view: View) {
            EventBus.getDefault().post(NavigationEvent(EventType.ONBACKINFO))
        }

        @JvmStatic private fun reloadProfile(fragment: EditProfileFragment) {
            fragment.loadProfile()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_edit_profile, container, false)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<ImageView>(R.id.header_back).setOnClickListener(::onBackInfoClick)
        requireView().findViewById<ImageView>(R.id.user_avatar).setOnClickListener {
            onAvatarClick(this, it)
        }
        requireView().findViewById<ButtonCustom>(R.id.save_button).setOnClickListener {
            onSaveClick(
                this,
                it
            )
        }

        requireView().findViewById<TextView>(R.id.toolbar_title).text = getString(R.string.capnhaptaikhoan)
        // Runs after the listeners are set, so the fields are refilled from preferences each time
        // the view is created.
        bindProfile()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { args ->

        }
    }


    /**
     * Works only when the host activity is a PhotoPickerActivity; otherwise the safe cast gives
     * null and the tap does nothing.
     */
    private fun pickPhoto() = (activity as? PhotoPickerActivity)?.openImagePicker(this, 1)

    /**
     * Checks run email, then last name, then first name; the first field that fails gets a toast
     * and focus and nothing is sent. Phone is not checked, so it may be empty.
     */
    private fun saveProfile(avatarPath: String) {
        val email = requireView().findViewById<EditTextCustom>(R.id.email).text.toString().trim()
        if (!RentalUtils.isValidEmail(email)) {
            showToast(getString(R.string.emailkhonghople))
            requireView().findViewById<EditTextCustom>(R.id.email).requestFocus()
            return
        }

        val lastName = requireView().findViewById<EditTextCustom>(R.id.lastName).text.toString().trim()
        if (lastName.isEmpty()) {
            showToast(getString(R.string.error_lasttname_empty))
            requireView().findViewById<EditTextCustom>(R.id.lastName).requestFocus()
            return
        }

        val firstName = requireView().findViewById<EditTextCustom>(R.id.firstName).text.toString().trim()
        if (firstName.isEmpty()) {
            showToast(getString(R.string.error_firstname_empty))
            requireView().findViewById<EditTextCustom>(R.id.firstName).requestFocus()
            return
        }

        val phone = requireView().findViewById<EditTextCustom>(R.id.phone).text.toString().trim()

        // The dialog is shown before the request and dismissed in both callbacks.
        showDialog()
        apiService.updateProfile(avatarPath, email, firstName, lastName, phone, object : ResultCallback<ApiResponse> {
            override fun onSuccess(result: ApiResponse) {
                dismissDialog()
                // A response without the status flag only closes the dialog and shows no message.
                if (result.isStatus) {
                    reloadProfile(this@EditProfileFragment)
                    showToast(result.message)
                }
            }

            override fun onError(message: String) {
                dismissDialog()
                showToast(message)
            }
        })
    }

    /**
     * Overwrites the stored user with the server copy; the form fields are not bound again here.
     */
    private fun loadProfile() = apiService.getProfile(
        object : ResultCallback<LoginResponse> {
            override fun onSuccess(result: LoginResponse) {
                val user = result.user
                preferences.saveUser(user)
            }

            override fun onError(message: String) {
                showToast(message)
            }
        }
    )

    /**
     * Only the first image is used; an empty list leaves the avatar and its path unchanged.
     */
    override fun onLocationsLoaded(photos: ArrayList<Image>) {
        if (photos.isNotEmpty()) {
            val path = photos[0].path
            avatarPath = path
            loadAvatar(path)
        }
    }

    /**
     * Center-crops and then circle-crops the image into the avatar view, showing the placeholder
     * if loading fails; does nothing when the fragment has no context.
     */
    private fun loadAvatar(path: String) {
        context?.let {
            Glide.with(it)
                .load(path)
                .error(R.drawable.ic_user_placeholder)
                .centerCrop()
                .apply(RequestOptions.circleCropTransform())
                .into(requireView().findViewById<ImageView>(R.id.user_avatar))
        }
    }

    private fun bindProfile() {
        val user = preferences.getUser()
        requireView().findViewById<EditTextCustom>(R.id.email).setText(user.email)
        requireView().findViewById<EditTextCustom>(R.id.firstName).setText(user.firstName)
        requireView().findViewById<EditTextCustom>(R.id.lastName).setText(user.lastName)
        requireView().findViewById<EditTextCustom>(R.id.phone).setText(user.phone)
        // An empty avatar URL skips Glide and sets the placeholder directly.
        if (user.avatarUrl.isNotEmpty()) {
            loadAvatar(user.avatarUrl)
        } else {
            requireView().findViewById<ImageView>(R.id.user_avatar).setImageResource(R.drawable.ic_user_placeholder)
        }
    }

}
