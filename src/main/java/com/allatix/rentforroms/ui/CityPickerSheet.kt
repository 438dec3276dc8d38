/*
 * Lets the user pick a province and then one of its districts, and returns the result as one
 * string. newInstance supplies the location data and the listener. Both lists share a single
 * NumberPicker, and showingCities tells onPickerValueChanged whether picker.value indexes
 * provinces or the districts of selectedCity. The city label loads provinces and the district
 * label loads districts. Confirm reads the two text fields rather than the picker.
 */
package com.allatix.rentforroms.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast
import app.ViewIds
import app.model.Location2
import app.model.LocationResponse
import c.c.a.nav.StringCallback
import com.allatix.rentforroms.R
import com.allatix.rentforroms.customs.ButtonCustom
import com.allatix.rentforroms.customs.EditTextCustom
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Bottom sheet for picking a province and then one of its districts from locationData. On confirm
 * it hands the joined text to locationListener.
 */
class CityPickerSheet : BottomSheetDialogFragment() {

    /**
     * When this is null, every picker method returns without changing anything.
     */
    private var locationData: LocationResponse? = null
    /**
     * The province whose districts are listed. It is set by populatePicker and by province changes
     * in the picker.
     */
    private var selectedCity: Location2? = null
    // true while the picker lists cities, false while it lists districts
    private var showingCities = false
    private var locationListener: StringCallback? = null

    companion object {

        /**
         * Both values go straight into fields of the new instance, and the listener cannot be null
         * here.
         */
        fun newInstance(locationData: LocationResponse?, locationListener: StringCallback) = CityPickerSheet().apply {
            this.locationData = locationData
            this.locationListener = locationListener
        }
    }

    /**
     * The flag is set after loading, so every later value change is read as a province pick.
     */
    private fun onShowPickerClick(view: View) {
        populatePicker()
        requireView().findViewById<NumberPicker>(ViewIds.numberPicker).visibility = View.VISIBLE
        showingCities = true
    }

    /**
     * The picker is shown even if populateDistricts returns early. In that case it keeps whatever
     * list it already had.
     */
    private fun onDistrictFieldClick(view: View) {
        requireView().findViewById<NumberPicker>(ViewIds.numberPicker).visibility = View.VISIBLE
        populateDistricts()
    }

    private fun onConfirmClick(view: View) {
        submitLocation()
    }

    /**
     * The old and new values (i, i1) are unused; picker.value is read instead. Choosing a province
     * clears the district field, so a district from the previous province is not kept.
     */
    private fun onPickerValueChanged(picker: NumberPicker, i: Int, i1: Int) {
        val locationData = locationData ?: return
        if (showingCities) {
            // This guards against a picker value beyond the province list.
            if (locationData.provinces.size > picker.value) {
                selectedCity = locationData.provinces[picker.value]
                requireView().findViewById<EditTextCustom>(ViewIds.cityEditText).setText(locationData.provinces[picker.value].title)
                requireView().findViewById<EditTextCustom>(ViewIds.districtEditText).setText("")
            }
        } else {
            selectedCity?.run {
                // This uses the same filter and order as populateDistricts, so the picker index maps to
                // the same district shown in the list.
                val districts = locationData.districts.filter { it.provinceId == locationId }
                if (districts.size > picker.value) {
                    requireView().findViewById<EditTextCustom>(ViewIds.districtEditText).setText(districts[picker.value].title)
                }
            }
        }
    }

    /**
     * Restores an earlier choice: if selectedCity matches provinces[3], picker.value becomes 3,
     * otherwise it stays 0. Either way, selectedCity and the city field end up as the shown
     * province, so the first open selects provinces[0].
     */
    private fun populatePicker() {
        val locationData = locationData ?: return
        if (locationData.provinces.isNotEmpty()) {
            val picker = requireView().findViewById<NumberPicker>(ViewIds.numberPicker)

            // Labels are cleared first and set after the range, so the old labels or range are
            // never paired with one of a different size.
            picker.displayedValues = null
            picker.minValue = 0
            picker.maxValue = locationData.provinces.size - 1
            picker.displayedValues = Array(locationData.provinces.size) { locationData.provinces[it].title }
            picker.value = 0

            selectedCity?.run {
                val index = locationData.provinces.indexOfFirst { it.locationId == locationId }
                if (index != -1) picker.value = index
            }

            selectedCity = locationData.provinces[picker.value]
            requireView().findViewById<EditTextCustom>(ViewIds.cityEditText).setText(locationData.provinces[picker.value].title)
        }
    }

    private fun populateDistricts() {
        // Districts need a chosen province. Without one this returns before showingCities is reset.
        val selectedCity = selectedCity ?: return
        val locationData = locationData
        if (locationData != null) {
            // The district list is rebuilt from locationData on every call and is not cached.
            val districts = locationData.districts.filter { it.provinceId == selectedCity.locationId }
            // If no district belongs to the province, the picker keeps its old labels, yet
            // showingCities still becomes false below.
            if (districts.isNotEmpty()) {
                val picker = requireView().findViewById<NumberPicker>(ViewIds.numberPicker)
                picker.displayedValues = null
                val labels = Array(districts.size) { districts[it].title }
                picker.minValue = 0
                picker.maxValue = districts.size - 1
                picker.displayedValues = labels
                picker.value = 0

                // The first district is filled in at once, so the field is never left empty after
                // a successful load.
                requireView().findViewById<EditTextCustom>(ViewIds.districtEditText).setText(districts[picker.value].title)

            }
        }
        // From here on, value changes are read as district picks.
        showingCities = false

    }

    /**
     * The views are looked up after they exist. All clicks route to the private handlers above.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<TextView>(ViewIds.cityLabel).setOnClickListener { onShowPickerClick(it) }
        requireView().findViewById<TextView>(ViewIds.districtLabel).setOnClickListener { onDistrictFieldClick(it) }
        requireView().findViewById<ButtonCustom>(ViewIds.submitButton).setOnClickListener { onConfirmClick(it) }
        requireView().findViewById<NumberPicker>(ViewIds.numberPicker).setOnValueChangedListener { picker, i, i2 -> onPickerValueChanged(picker, i, i2) }

    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_location, container, false)
    }

    /**
     * For example, city "A" with district "B" sends "B, A", and city "A" with an empty district
     * sends "A". An empty city shows an error and keeps the sheet open.
     */
    fun submitLocation() {
        val city = requireView().findViewById<EditTextCustom>(ViewIds.cityEditText).text.toString()
        if (city.isEmpty()) {
            showError(context?.getString(R.string.error_city))
            return
        }
        val district = requireView().findViewById<EditTextCustom>(ViewIds.districtEditText).text.toString()

        locationListener?.onStringResult(if (district.isNotEmpty()) "$district, $city" else city)
        // The sheet closes even when locationListener is null.
        dismiss()

    }

    /**
     * A Toast appears only while the fragment has a context and the message is non-empty.
     */
    fun showError(errorMessage: String?) {
        if (context != null && !errorMessage.isNullOrEmpty()) {
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
        }
    }
}
