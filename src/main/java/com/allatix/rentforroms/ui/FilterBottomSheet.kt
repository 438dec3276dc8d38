/*
 * Lets the user pick a price range, an area range, a sort order, a house type and a rent type in a
 * bottom sheet, then sends them to a PlaceCallback. Dragging either seekbar only rewrites its
 * label. The stored bounds change only when a drag ends. onActivityCreated wires the seekbars,
 * seeds them from those fields and attaches the button handlers. Apply reads the radio groups at
 * that moment, calls the listener once, then dismisses.
 */
package com.allatix.rentforroms.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup

import app.ViewIds
import c.c.a.nav.PlaceCallback

import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar
import com.allatix.rentforroms.R
import com.allatix.rentforroms.customs.ButtonCustom
import com.allatix.rentforroms.customs.TextViewCustom
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton

class FilterBottomSheet : BottomSheetDialogFragment() {

    companion object {
        fun newInstance(delegate: PlaceCallback): FilterBottomSheet {
            val filterBottomSheet = FilterBottomSheet()
            filterBottomSheet.listener = delegate
            return filterBottomSheet
        }
    }

    private var listener: PlaceCallback? = null

    /**
     * Price bounds in the seekbar's units. The label treats them as millions, shows a minimum
     * below 1 as 500 thousand and a maximum above 20 as 20+, so the defaults 0 and 21 sit at both
     * label edges.
     */
    var minPrice: Number = 0
    var maxPrice: Number = 21

    /**
     * Area bounds. The label shows a minimum of 10 or less as 10 and a maximum above 100 as 100+,
     * so the defaults 10 and 101 sit at both edges.
     */
    var minArea: Number = 10
    var maxArea: Number = 101

    private fun updatePriceLabel(minValue: Number, maxValue: Number) {
        requireView().findViewById<TextViewCustom>(ViewIds.textPriceRange).text = formatPriceRange(minValue, maxValue)
    }

    private fun applyPriceRange(minValue: Number, maxValue: Number) {
        minPrice = minValue
        maxPrice = maxValue
    }

    private fun updateAreaLabel(minValue: Number, maxValue: Number) {
        requireView().findViewById<TextViewCustom>(ViewIds.textAreaRange).text = formatAreaRange(minValue, maxValue)
    }

    private fun applyAreaRange(minValue: Number, maxValue: Number) {
        minArea = minValue
        maxArea = maxValue
    }

    private fun onCancelClicked(view: View) = dismiss()

    private fun onApplyClicked(view: View) {
        // Bounds are truncated with toInt, so a seekbar value such as 3.7 is sent as 3.
        val priceRange = Pair(minPrice.toInt(), maxPrice.toInt())

        var order: String? = null
        // When no button is checked the id is -1, which, like any unlisted id, falls back to
        // ordering by created_at.
        when(requireView().findViewById<RadioGroup>(ViewIds.radioGroupSort).checkedRadioButtonId) {
            R.id.radioAsc -> order = "asc"
            R.id.radioDes -> order = "desc"
            else -> order = "created_at"
        }

        var houseType: String? = null
        // An unmatched selection sends an empty string, not null.
        when(requireView().findViewById<RadioGroup>(ViewIds.radioGroupHouseType).checkedRadioButtonId) {
            R.id.radioFullhouse -> houseType = "full_house"
            R.id.radioMiniApartment -> houseType = "mini_apartment"
            R.id.radioApartment -> houseType = "apartment"
            else -> houseType = ""
        }

        // 1 for shared rooms, 0 otherwise
        var rentalFilter = 0
        when(requireView().findViewById<RadioGroup>(ViewIds.radioGroupRentType).checkedRadioButtonId) {
            R.id.radioForrent -> rentalFilter = 0
            R.id.radioShare -> rentalFilter = 1
            else -> rentalFilter = 0
        }

        // Arguments go in this order: price min, price max, house type, order, area min, area max,
        // rent flag. With no listener nothing is sent, but the sheet still closes.
        listener?.onPlaceResult(
            priceRange.first,
            priceRange.second,
            houseType,
            order,
            minArea.toInt(),
            maxArea.toInt(),
            rentalFilter
        )
        dismiss()
    }

    private fun formatPriceRange(minValue: Number, maxValue: Number): String {
        var minText = "500 " + (context?.getString(R.string.thousand) ?: "")
        var maxText: String
        // For example, a minimum of 0 reads "500 thousand" and 3 reads "3 million", while a
        // maximum of 21 reads "20+ million". With no context the unit word is dropped.
        if(minValue.toInt() >= 1) {
            minText = minValue.toString() + " " + (context?.getString(R.string.million) ?: "")
        }
        maxText = maxValue.toString() + " " + (context?.getString(R.string.million) ?: "")
        if(maxValue.toInt() > 20) {
            maxText = "20+ " + (context?.getString(R.string.million) ?: "")
        }

        return "$minText - $maxText"
    }

    private fun formatAreaRange(minValue: Number, maxValue: Number): String {
        var minText = "10 " + (context?.getString(R.string.metvuong) ?: "")
        var maxText: String
        // Unlike price, the minimum is shown as its own value only above 10, so 10 itself uses the
        // fixed text. A maximum of 101 reads "100+".
        if(minValue.toInt() > 10) {
            minText = minValue.toString() + " " + (context?.getString(R.string.metvuong) ?: "")
        }
        maxText = maxValue.toString() + " " + (context?.getString(R.string.metvuong) ?: "")
        if(maxValue.toInt() > 100) {
            maxText = "100+ " + (context?.getString(R.string.metvuong) ?: "")
        }

        return "$minText - $maxText"
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The change listener fires while dragging and only updates the text.
        requireView().findViewById<CrystalRangeSeekbar>(ViewIds.seekbarPrice)
            .setOnRangeSeekbarChangeListener { minValue, maxValue -> updatePriceLabel(minValue, maxValue)}

        // The final-value listener fires on release and is the only place the stored price bounds
        // change.
        requireView().findViewById<CrystalRangeSeekbar>(ViewIds.seekbarPrice)
            .setOnRangeSeekbarFinalValueListener { minValue, maxValue -> applyPriceRange(minValue, maxValue)}

        // Start values come from the fields, so the bar opens at the last released range of this
        // instance. apply() makes the bar take them.
        requireView().findViewById<CrystalRangeSeekbar>(ViewIds.seekbarPrice).setMinStartValue(minPrice.toFloat())
        requireView().findViewById<CrystalRangeSeekbar>(ViewIds.seekbarPrice).setMaxStartValue(maxPrice.toFloat())
        requireView().findViewById<CrystalRangeSeekbar>(ViewIds.seekbarPrice).apply()

        requireView().findViewById<CrystalRangeSeekbar>(ViewIds.seekbarArea)
            .setOnRangeSeekbarChangeListener { minValue, maxValue -> updateAreaLabel(minValue, maxValue) }

        // Works like the price bar: labels follow the drag, and minArea and maxArea change only on
        // release.
        requireView().findViewById<CrystalRangeSeekbar>(ViewIds.seekbarArea)
            .setOnRangeSeekbarFinalValueListener { minValue, maxValue -> applyAreaRange(minValue, maxValue) }

        requireView().findViewById<CrystalRangeSeekbar>(ViewIds.seekbarArea).setMinStartValue(minArea.toFloat())
        requireView().findViewById<CrystalRangeSeekbar>(ViewIds.seekbarArea).setMaxStartValue(maxArea.toFloat())
        requireView().findViewById<CrystalRangeSeekbar>(ViewIds.seekbarArea).apply()

        requireView().findViewById<MaterialButton>(ViewIds.buttonCancel)
            .setOnClickListener { view -> onCancelClicked(view) }

        requireView().findViewById<ButtonCustom>(ViewIds.buttonApply)
            .setOnClickListener { view -> onApplyClicked(view) }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.view_filter_dialog, container, false)

}
