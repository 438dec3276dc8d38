/*
 * Lets the user choose a role (lessor or renter) and a province, which can be preselected from the
 * saved user or a detected address. newInstance stores the host, the province list and the user.
 * onActivityCreated builds cityNames in the same order as cities, so picker index i means
 * cities[i]. The detect link asks the host for an address and matches its adminArea against
 * cityNames. Confirm sends role, city id and any detected address back through onLocationSelected.
 */
package com.allatix.rentforroms.ui

import android.location.Address
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.ProgressBar
import android.widget.RadioGroup
import app.ViewIds
import app.model.Location2
import app.model.User
import com.allatix.rentforroms.R
import com.allatix.rentforroms.customs.ButtonCustom
import com.allatix.rentforroms.customs.TextViewCustom
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.util.Locale

class OptionsSheet : BottomSheetDialogFragment() {

    private var user: User? = null
    /**
     * This stays 0 until confirm reads the picker.
     */
    private var selectedCityId: Int = 0
    private var selectedAddress: Address? = null
    private var listener: OptionsHost? = null
    /**
     * Parallel to cities and empty until onActivityCreated fills it, so an earlier address match
     * finds nothing.
     */
    var cityNames: Array<String?> = arrayOfNulls(0)
        private set
    /**
     * If no known radio button is checked, this default or the previous role is sent.
     */
    private var selectedRole = User.UserType.renter.toString()
    private var cities: ArrayList<Location2> = ArrayList()

    companion object {
        fun newInstance(delegate: OptionsHost, provinces: ArrayList<Location2>, user: User) = OptionsSheet().apply {
            listener = delegate
            cities = provinces
            this.user = user
        }
    }

    private fun onConfirmRoleClick(view: View) {
        when (requireView().findViewById<RadioGroup>(ViewIds.roleGroup).checkedRadioButtonId) {
            R.id.radioButtonLessor -> selectedRole = User.UserType.lessor.toString()
            R.id.radioButtonRenter -> selectedRole = User.UserType.renter.toString()
        }
        // With no cities, confirm reports nothing to the host.
        if (cities.isNotEmpty()) {
            selectedCityId = cities[requireView().findViewById<NumberPicker>(ViewIds.numberPicker).value].locationId

            // selectedAddress is still null if detection was never run or returned no address.
            listener?.onLocationSelected(selectedRole, selectedCityId, selectedAddress)
        }

    }

    /**
     * The spinner stays visible until the host calls back, which may happen later.
     */
    private fun onDetectLocationClick(view: View) {
        requireView().findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.VISIBLE
        listener?.requestLocation(object : AddressSelectionListener {
            override fun onAddressSelected(address: Address?) {

                // the sheet may already be gone when the location arrives
                this@OptionsSheet.view?.findViewById<ProgressBar>(ViewIds.progressBar) ?: return
                if (address != null) {
                    selectedAddress = address
                    selectCityByAddress(address.adminArea ?: "")
                }

                // The spinner is hidden whether or not an address came back.
                requireView().findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE


            }
        })
    }

    /**
     * The match is case-insensitive in the default locale and tests whether the address contains a
     * city name. The first hit wins. For example, "North Province" against ["South", "North"] sets
     * the picker to 1.
     */
    fun selectCityByAddress(address: String) {
        Log.d("Location : ",address)
        for (i in cityNames.indices) {
            if (cityNames[i]?.lowercase(Locale.getDefault())?.let { address.lowercase(Locale.getDefault()).contains(it) } == true) {
                requireView().findViewById<NumberPicker>(ViewIds.numberPicker).value = i
                break
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<ButtonCustom>(ViewIds.confirmButton).setOnClickListener { onConfirmRoleClick(it) }
        requireView().findViewById<TextViewCustom>(ViewIds.detectLocationText).setOnClickListener { onDetectLocationClick(it) }
        if (cities.isNotEmpty()) {
            cityNames = arrayOfNulls(cities.size)
            (0 until cities.size).forEach { cityNames[it] = cities[it].title }
            // The labels are set before the range. The range runs from 0 to cities.size - 1,
            // matching cityNames one to one.
            requireView().findViewById<NumberPicker>(ViewIds.numberPicker)?.run {
                displayedValues = cityNames
                minValue = 0
                maxValue = cities.size - 1
                value = 0
            }
            // This match runs the other way: the city name must contain provinceName. For example,
            // provinceName "north" selects "North Province".
            user?.run {
                if (provinceName.isNotEmpty()) {
                    for (i in cityNames.indices) {
                        if (cityNames[i]?.lowercase(Locale.getDefault())?.contains(provinceName.lowercase(Locale.getDefault())) == true) {
                            requireView().findViewById<NumberPicker>(ViewIds.numberPicker).value = i
                            break
                        }
                    }
                }
                // For any other userType, the radio group keeps its layout state.
                when (userType) {
                    User.UserType.lessor.toString() -> requireView().findViewById<RadioGroup>(ViewIds.roleGroup).check(R.id.radioButtonLessor)
                    User.UserType.renter.toString() -> requireView().findViewById<RadioGroup>(ViewIds.roleGroup).check(R.id.radioButtonRenter)
                }
            }
        }

    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.user_location_view, container, false)
    }
}
