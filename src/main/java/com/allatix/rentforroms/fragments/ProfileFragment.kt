/*
 * Shows the stored user's profile and turns its buttons into navigation events posted on the
 * default EventBus. Name, province, user type and avatar are read from preferences and bound once
 * the activity is created. The address button opens an OptionsSheet built from the saved provinces
 * and the stored user, with this fragment as its host. The sheet reports a choice through
 * onLocationSelected, which sends it to apiService.configureUser, saves the returned user and
 * refreshes the labels. The bottomSheet field keeps the open sheet so that it can be dismissed
 * afterwards.
 */
package com.allatix.rentforroms.fragments

import android.location.Address
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.allatix.rentforroms.R
import com.allatix.rentforroms.customs.TextViewCustom
import com.allatix.rentforroms.features.HomeActivity
import com.allatix.rentforroms.ui.AddressSelectionListener
import com.allatix.rentforroms.ui.OptionsHost
import com.allatix.rentforroms.ui.OptionsSheet
import app.ViewIds
import app.auth.PostEditorFragment
import c.c.a.nav.EventType
import c.c.a.nav.NavigationEvent
import c.c.a.nav.ResultCallback
import app.model.LoginResponse
import org.greenrobot.eventbus.EventBus

class ProfileFragment : PostEditorFragment(), OptionsHost {

    /**
     * Set each time showSheet(true) builds a sheet, and not cleared when the sheet is dismissed.
     * It is null only until the first sheet is shown.
     */
    var bottomSheet: OptionsSheet? = null
        private set

    /**
     * --------------------------------------------------------------------------------------------
     * Private Methods
     */
    private fun loadAvatar(url: String) {
        // Does nothing while the fragment has no context. If the load fails, Glide shows the
        // placeholder drawable, and the image is center-cropped and then circle-cropped.
        context?.let { Glide.with(it).load(url).error(R.drawable.ic_user_placeholder).centerCrop().apply(RequestOptions.circleCropTransform()).into(requireView().findViewById<ImageView>(ViewIds.avatarImage)) }
    }

    private fun bindProfile() {

        // Returns early when there is no view or the province label is missing, so the
        // requireView() calls below cannot throw.
        if (view?.findViewById<TextViewCustom>(ViewIds.provinceText) == null )
            return

        val user = preferences.getUser()

        requireView().findViewById<TextView>(ViewIds.nameText).text = user.name

        requireView().findViewById<TextViewCustom>(ViewIds.provinceText).text = user.provinceName

        // An empty province name is replaced by the selected_country string.
        if (user.provinceName.isEmpty())
            requireView().findViewById<TextViewCustom>(ViewIds.provinceText).text = getString(R.string.selected_country)

        requireView().findViewById<TextViewCustom>(ViewIds.userTypeText).text = user.userTypeLabel

        // With an empty avatar URL, no Glide request is made and the placeholder is set directly.
        if (user.avatarUrl.isNotEmpty())
            loadAvatar(user.avatarUrl)
        else
            requireView().findViewById<ImageView>(ViewIds.avatarImage).setImageResource(R.drawable.ic_user_placeholder)
    }

    private fun onOptionsClick(view: View) {
        showSheet(true)
    }

    private fun onMyPostClick(view: View) {
        EventBus.getDefault().post(NavigationEvent(EventType.MYPOST))
    }

    /**
     * The stored token and user are cleared before the SIGNOUT event is posted.
     */
    private fun onSignOutClick(view: View) {
        preferences.saveToken("")
        preferences.saveUser(null)
        EventBus.getDefault().post(NavigationEvent(EventType.SIGNOUT))
    }

    private fun onInfoClick(view: View) {
        EventBus.getDefault().post(NavigationEvent(EventType.INFO))
    }

    private fun onEditProfileClick(view: View) {
        postEditProfileEvent()
    }

    private fun onFavoriteClick(view: View) {
        EventBus.getDefault().post(NavigationEvent(EventType.FAVORITE))
    }

    private fun showSheet(show: Boolean) {

        if (show) {

            val locationResponse = preferences.getSavedAddress()

            // The sheet opens only when the saved address has at least one province. Otherwise the
            // tap has no effect.
            if (locationResponse.provinces != null && !locationResponse.provinces!!.isEmpty()) {

                this.bottomSheet = OptionsSheet.newInstance(this, locationResponse.provinces, preferences.getUser())

                // Shown with an empty tag, and only while an activity is attached.
                activity?.let { bottomSheet?.show(it.supportFragmentManager, "") }
            }
        }
        else
            bottomSheet?.dismiss()
    }

    /**
     * Refreshes only the province and user-type labels after a server update. The name and avatar
     * are left as they are. It uses the same empty-province fallback as bindProfile.
     */
    private fun updateProfileInfo() {

        val user = preferences.getUser()

        if (view?.findViewById<TextViewCustom>(ViewIds.provinceText) != null) {
            requireView().findViewById<TextViewCustom>(ViewIds.provinceText).text = user.provinceName.ifEmpty { getString(R.string.selected_country) }
            requireView().findViewById<TextViewCustom>(ViewIds.userTypeText).text = user.userTypeLabel
        }
    }
    /**
     * --------------------------------------------------------------------------------------------
     * EventBus
     */

    private fun postEditProfileEvent() {
        EventBus.getDefault().post(NavigationEvent(EventType.EDITPRO))
    }

    /**
     * --------------------------------------------------------------------------------------------
     * Override Methods
     */
    override fun requestLocation(listener: AddressSelectionListener) {
        // A listener is stored only when the host is HomeActivity. In any other activity the
        // request is ignored.
        if (activity is HomeActivity)
            (activity as HomeActivity).locationListener = listener
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<TextViewCustom>(ViewIds.addressButton).setOnClickListener { v -> onOptionsClick(v) }

        requireView().findViewById<TextViewCustom>(ViewIds.myPostButton).setOnClickListener { v -> onMyPostClick(v) }

        requireView().findViewById<TextViewCustom>(ViewIds.signOutButton).setOnClickListener { v -> onSignOutClick(v) }

        requireView().findViewById<ImageView>(ViewIds.infoButton).setOnClickListener { v -> onInfoClick(v) }

        requireView().findViewById<ImageView>(ViewIds.avatarImage).setOnClickListener { v -> onEditProfileClick(v) }

        requireView().findViewById<TextViewCustom>(ViewIds.favoriteButton).setOnClickListener { v -> onFavoriteClick(v) }

        // INVISIBLE hides the icon but keeps its layout space.
        requireView().findViewById<ImageView>(ViewIds.toolbarStartIcon).visibility = View.INVISIBLE

        requireView().findViewById<TextView>(ViewIds.toolbarTitle).text = getString(R.string.taikhoan)

        requireView().findViewById<ImageView>(ViewIds.infoButton).setImageResource(R.drawable.ic_info_outline_black_24dp)
        requireView().findViewById<ImageView>(ViewIds.infoButton).visibility = View.VISIBLE

        // Runs after every click listener has been set, so the view is fully wired before the data
        // is bound.
        bindProfile()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    /**
     * The sheet is dismissed right after the request starts, without waiting for the reply. Both
     * callbacks close the progress dialog.
     */
    override fun onLocationSelected(userType: String, cityId: Int, address: Address?) {

        showDialog()
        apiService.configureUser(cityId, userType, address, object : ResultCallback<LoginResponse> {

            override fun onError(error: String) {
                dismissDialog()
                showToast(error)
            }

            override fun onSuccess(response: LoginResponse) {

                dismissDialog()

                // With isStatus false, the dialog closes but nothing is saved and no message is
                // shown. With true, the returned user replaces the stored one before the labels
                // are refreshed.
                if (response.isStatus) {

                    preferences.saveUser(response.user)

                    updateProfileInfo()

                    showToast(response.message)
                }
            }
        })

        showSheet(false)
    }

    companion object {

        /**
         * Supplies an empty argument bundle.
         */
        fun newInstance(): ProfileFragment {
            val fragment = ProfileFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
