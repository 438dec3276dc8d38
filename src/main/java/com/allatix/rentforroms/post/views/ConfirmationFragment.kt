/*
 * Backs the last step of a room-post form, with title, description, contact name and phone fields
 * and live character counters for title and description. Optional room data arrives through
 * arguments in onCreate. onActivityCreated then fills the fields in a fixed order: the stored user
 * first, then an edited room, then a cached draft, so later sources overwrite earlier ones.
 * validateAndPost checks the trimmed fields in order, and only when every check passes does it
 * post a POSTCONFIRM NavigationEvent on the default EventBus carrying a PostRequest built from the
 * fields. collectFormData builds a similar request without validation, filling a blank name or
 * phone from the profile.
 */
package com.allatix.rentforroms.post.views

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ViewIds
import app.auth.PostEditorFragment
import app.model.PostRequest
import app.model.RoomPost
import app.model.User
import c.c.a.nav.EventType
import c.c.a.nav.NavigationEvent
import com.allatix.rentforroms.R
import com.allatix.rentforroms.customs.EditTextCustom
import com.allatix.rentforroms.utils.openCustomTab
import com.allatix.rentforroms.utils.setClickableLinks
import org.greenrobot.eventbus.EventBus

class ConfirmationFragment : PostEditorFragment() {
    /**
     * Stored user, loaded in onActivityCreated; it is null before then, so the profile fallbacks
     * in collectFormData and in the cached-draft branch do nothing until the view is set up.
     */
    private var profile: User? = null
    /**
     * Room being edited, read from the EDIT_ROOM argument; its title, description, contact name
     * and phone prefill the form.
     */
    private var editRoom: RoomPost? = null
    /**
     * Draft read from the CACHE_ROOM argument; it is applied after editRoom, so its values win
     * where both are present.
     */
    private var cacheRoom: PostRequest? = null


    /**
     * Copies editRoom into the fields and then sets both counters directly, because
     * afterTextChanged updates only the counter of whichever field has focus. Needs the view to
     * exist.
     */
    private fun populateFields() {
        editRoom?.let {
            requireView().findViewById<EditTextCustom>(ViewIds.edtTitle).setText(it.title)
            requireView().findViewById<EditTextCustom>(ViewIds.edtDescription)
                .setText(it.description)
            requireView().findViewById<EditTextCustom>(ViewIds.edtName).setText(it.contactName)
            requireView().findViewById<EditTextCustom>(ViewIds.edtPhone).setText(it.contactPhone)
            // Update character counts
            requireView().findViewById<TextView>(ViewIds.tvTitleCount).text =
                requireView().findViewById<EditTextCustom>(ViewIds.edtTitle).text.length.toString()

            requireView().findViewById<TextView>(ViewIds.tvDescriptionCount).text =
                requireView().findViewById<EditTextCustom>(ViewIds.edtDescription).text.length.toString()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Both arguments are optional; a value of another serializable type would fail the
            // cast and throw.
            it.getSerializable("EDIT_ROOM")?.let { room -> setEditRoom(room as RoomPost) }
            it.getSerializable("CACHE_ROOM")?.let { room -> setCacheRoom(room as PostRequest) }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_confirmation, container, false)
    }

    /**
     * Builds a PostRequest from trimmed field text without any validation. For example, a name
     * field of three spaces trims to empty and takes profile.name, but it stays empty if profile
     * is still null.
     */
    fun collectFormData(): PostRequest {
        val room = PostRequest()
        room.title = requireView().findViewById<EditTextCustom>(ViewIds.edtTitle)
            .text.toString().trim()
        var mobile =
            requireView().findViewById<EditTextCustom>(ViewIds.edtPhone).text.toString().trim()
        if (mobile.isEmpty()) {
            profile?.let {
                mobile = it.phone
            }
        }
        room.contactPhone = mobile
        var name =
            requireView().findViewById<EditTextCustom>(ViewIds.edtName).text.toString().trim()
        if (name.isEmpty()) {
            profile?.let {
                name = it.name
            }
        }
        room.name = name
        room.description = requireView().findViewById<EditTextCustom>(ViewIds.edtDescription)
            .text.toString().trim()
        return room
    }

    fun getProfile(): User? {
        return profile
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure, showing a toast, focusing
     * that field and returning false. Example: a title of 15 non-blank characters passes the empty
     * check but fails the 20-character minimum, so name, phone and description are never checked.
     */
    fun validateAndPost(): Boolean {
        // Validate fields
        if (requireView().findViewById<EditTextCustom>(ViewIds.edtTitle).text.trim().isEmpty()) {
            showToast(getString(R.string.error_title_empty))
            requireView().findViewById<EditTextCustom>(ViewIds.edtTitle).requestFocus()
            return false
        }

        // Fields are checked as they are posted, trimmed.
        if (requireView().findViewById<EditTextCustom>(ViewIds.edtTitle).text.trim().length < 20) {
            showToast(getString(R.string.error_title_invalid))
            requireView().findViewById<EditTextCustom>(ViewIds.edtTitle).requestFocus()
            return false
        }

        if (requireView().findViewById<EditTextCustom>(ViewIds.edtName).text.trim().isEmpty()) {
            showToast(getString(R.string.error_name_empty))
            requireView().findViewById<EditTextCustom>(ViewIds.edtName).requestFocus()
            return false
        }

        if (requireView().findViewById<EditTextCustom>(ViewIds.edtPhone).text.trim().isEmpty()) {
            showToast(getString(R.string.error_phone_empty))
            requireView().findViewById<EditTextCustom>(ViewIds.edtPhone).requestFocus()
            return false
        }

        // Phone needs at least 8 characters.
        if (requireView().findViewById<EditTextCustom>(ViewIds.edtPhone).text.trim().length < 8) {
            showToast(getString(R.string.error_phone_invalid))
            requireView().findViewById<EditTextCustom>(ViewIds.edtPhone).requestFocus()
            return false
        }

        if (requireView().findViewById<EditTextCustom>(ViewIds.edtDescription).text.trim().isEmpty()) {
            showToast(getString(R.string.error_description_empty))
            requireView().findViewById<EditTextCustom>(ViewIds.edtDescription).requestFocus()
            return false
        }

        // Description needs at least 100 characters.
        if (requireView().findViewById<EditTextCustom>(ViewIds.edtDescription).text.trim().length < 100) {
            showToast(getString(R.string.error_description_invalid))
            requireView().findViewById<EditTextCustom>(ViewIds.edtDescription).requestFocus()
            return false
        }

        // Reached only when all seven checks pass. The trimmed values that were just validated are
        // sent, with no profile fallback, since an empty name or phone was already rejected.
        val event = NavigationEvent(EventType.POSTCONFIRM)
        val data = PostRequest()
        data.title =
            requireView().findViewById<EditTextCustom>(ViewIds.edtTitle).text.toString().trim()
        data.contactPhone =
            requireView().findViewById<EditTextCustom>(ViewIds.edtPhone).text.toString().trim()
        data.name =
            requireView().findViewById<EditTextCustom>(ViewIds.edtName).text.toString().trim()
        data.description = requireView().findViewById<EditTextCustom>(ViewIds.edtDescription).text
            .toString().trim().trim()
        event.data = data
        // Handling is left to EventBus subscribers for POSTCONFIRM; returning true tells the
        // caller that the event was posted.
        EventBus.getDefault().post(event)
        return true
    }

    fun setCacheRoom(cacheRoom: PostRequest?) {
        this.cacheRoom = cacheRoom
    }

    fun setEditRoom(editRoom: RoomPost?) {
        this.editRoom = editRoom
    }

    private fun openTermsLink(fragment: ConfirmationFragment, view: View) {
        val url = "https://roomlistings.example/dieu-khoan-su-dung?hidetoolbar=1"
        fragment.requireContext().openCustomTab(url)
    }

    /**
     * Fills the fields in layered order: stored user name and phone, then editRoom, then
     * cacheRoom, so each later source overwrites the earlier text.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val user = preferences.getUser()
        requireView().findViewById<EditTextCustom>(ViewIds.edtName).setText(user.name)
        requireView().findViewById<EditTextCustom>(ViewIds.edtPhone).setText(user.phone)
        profile = user
        // Counters show the raw text length including spaces, while validation measures the
        // trimmed length.
        requireView().findViewById<EditTextCustom>(ViewIds.edtTitle).addTextChangedListener(this)
        requireView().findViewById<EditTextCustom>(ViewIds.edtDescription)
            .addTextChangedListener(this)
        if (editRoom != null) {
            populateFields()
        }
        cacheRoom?.let {
            requireView().findViewById<EditTextCustom>(ViewIds.edtTitle).setText(it.title)
            requireView().findViewById<EditTextCustom>(ViewIds.edtDescription)
                .setText(it.description)
            requireView().findViewById<EditTextCustom>(ViewIds.edtName).setText(it.name)
            // A blank draft name or phone falls back to the profile assigned a few lines above.
            if (it.name.isEmpty()) {
                getProfile()?.let {
                    requireView().findViewById<EditTextCustom>(ViewIds.edtName).setText(it.name)
                }
            }
            requireView().findViewById<EditTextCustom>(ViewIds.edtPhone)
                .setText(it.contactPhone)
            if (it.contactPhone.isEmpty()) {
                getProfile()?.let {
                    requireView().findViewById<EditTextCustom>(ViewIds.edtPhone).setText(it.phone)
                }
            }
            // Update character counts
            requireView().findViewById<TextView>(ViewIds.tvTitleCount).text =
                requireView().findViewById<EditTextCustom>(ViewIds.edtTitle).text.length.toString()

            requireView().findViewById<TextView>(ViewIds.tvDescriptionCount).text =
                requireView().findViewById<EditTextCustom>(ViewIds.edtDescription).text.length.toString()
        }
        // The part of the terms label matching post_room_terms_clickable becomes a link that opens
        // the terms page in a custom tab.
        val termsTextView = requireView().findViewById<TextView>(ViewIds.lbTerms)
        termsTextView.setClickableLinks(
            Pair(
                first = getString(R.string.post_room_terms_clickable),
                second = View.OnClickListener { view ->
                    openTermsLink(this@ConfirmationFragment, view)
                }
            )
        )
    }

    /**
     * Shared by the title and description fields, so the edited field is identified by focus; text
     * changed in an unfocused field leaves both counters untouched.
     */
    override fun afterTextChanged(s: Editable?) {
        super.afterTextChanged(s)
        s?.let {
            if (requireView().findViewById<EditTextCustom>(ViewIds.edtTitle).isFocused) {
                requireView().findViewById<TextView>(ViewIds.tvTitleCount).text =
                    it.length.toString()
            } else if (requireView().findViewById<EditTextCustom>(ViewIds.edtDescription).isFocused) {
                requireView().findViewById<TextView>(ViewIds.tvDescriptionCount).text =
                    it.length.toString()
            }
        }
    }
}
