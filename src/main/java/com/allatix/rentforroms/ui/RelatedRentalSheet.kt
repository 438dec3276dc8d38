/*
 * Shows one RoomPost as a compact card in a bottom sheet and opens it when tapped. newInstance
 * stores the rental in the fragment arguments, and every read goes through the rental property.
 * onActivityCreated fills the title, address, date, area, content, expiry status and thumbnail. A
 * tap on the root view passes the same rental to Navigator.openRoom.
 */
package com.allatix.rentforroms.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.ViewIds
import app.model.RoomPost
import com.allatix.rentforroms.R
import com.allatix.rentforroms.customs.TextViewCustom
import com.allatix.rentforroms.utils.GlideApp
import com.allatix.rentforroms.utils.Navigator
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class RelatedRentalSheet : BottomSheetDialogFragment() {

    /**
     * Kept in the arguments, so a sheet the system recreates still has it.
     */
    var rental: RoomPost?
        get() = arguments?.getSerializable("RENTAL") as RoomPost?
        set(value) { arguments = Bundle().apply { putSerializable("RENTAL", value) } }

    companion object {
        fun newInstance(data: RoomPost) = RelatedRentalSheet().apply {
            this.rental = data
        }
    }

    /**
     * The rental is read from the arguments again at click time.
     */
    private fun onItemClick(view: View) = Navigator.openRoom(activity, rental, true)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Without a rental, all views keep their layout defaults.
        val rental = rental ?: return
        requireView().findViewById<View>(ViewIds.separatorView).visibility = View.INVISIBLE
        requireView().findViewById<TextView>(ViewIds.titleText).text =
            if (rental.title.isNotEmpty()) rental.title.capitalize() else ""
        requireView().findViewById<TextViewCustom>(ViewIds.addressText).text = rental.address.capitalize()
        requireView().findViewById<TextViewCustom>(ViewIds.dateText).text = rental.formattedCreatedAt()
        requireView().findViewById<TextViewCustom>(ViewIds.areaText).text = rental.formatArea(requireActivity())
        requireView().findViewById<TextView>(ViewIds.contentText).text = rental.buildShareContent()
        // The status text is cleared, and its visibility then follows the icon, so both show only
        // for an expired rental.
        requireView().findViewById<TextViewCustom>(ViewIds.statusText).text = ""
        requireView().findViewById<ImageView>(ViewIds.statusIcon).visibility =
            if (!rental.isExpired) View.GONE else View.VISIBLE
        requireView().findViewById<TextViewCustom>(ViewIds.statusText).visibility =
            requireView().findViewById<ImageView>(ViewIds.statusIcon).visibility
        // Glide shows the placeholder while the avatar loads into the thumbnail.
        GlideApp.with(requireActivity())
            .load(rental.avatarUrl)
            .placeholder(R.drawable.img_placeholder)
            .into(requireView().findViewById<ImageView>(ViewIds.thumbnailImage))


    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The listener sits on the inflated root, so the whole card is tappable.
        return inflater.inflate(R.layout.item_related, container, false).apply {
            setOnClickListener { onItemClick(it) }
        }
    }
}
