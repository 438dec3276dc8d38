/*
 * Collects the location part of a room post, either picked from bottom-sheet lists over a saved
 * province and district list or filled from a geocoded device address, with ward and street typed
 * in. The four name properties read and write the on-screen fields directly, while the ids,
 * coordinates and the selected province record are kept in fields. onCreate reads an optional room
 * to edit from the arguments. onActivityCreated loads the saved locations, wires the buttons and
 * pre-fills the form from that room. validate checks the fields and, on success, posts a
 * PostRequest inside a NavigationEvent on the default EventBus.
 */
package com.allatix.rentforroms.post.views

import android.location.Address
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.allatix.rentforroms.R
import app.ViewIds
import app.auth.BaseActivity
import app.auth.PostEditorFragment
import com.allatix.rentforroms.customs.AutoCompleteCustom
import com.allatix.rentforroms.customs.EditTextCustom
import com.allatix.rentforroms.customs.TextViewCustom
import c.c.a.nav.EventType
import c.c.a.nav.IndexCallback
import c.c.a.nav.NavigationEvent
import app.model.Location2 as Location
import app.model.LocationResponse
import app.model.PostRequest
import app.model.RoomPost
import com.allatix.rentforroms.ui.AddressBottomSheet
import com.allatix.rentforroms.ui.AddressSelectionListener
import com.allatix.rentforroms.utils.normalizeAddress
import timber.log.Timber

/**
 * The fragment also acts as the activity's location listener, so geocoded results come back
 * through onAddressSelected.
 */
class LocationPostFragment : PostEditorFragment(), AddressSelectionListener {

    /**
     * The district picker and district validation both filter districts by this record's
     * locationId, so they depend on it being set.
     */
    private var selectedProvince: Location? = null
    private var locations: LocationResponse? = null

    var editRoom: RoomPost? = null

    /**
     * This property is backed by the province field's text, so reading or writing it needs a live
     * view; view!! throws when there is none.
     */
    var province: String
        get() = view!!.findViewById<EditTextCustom>(ViewIds.edtProvince).text.toString()
        set(value) {
            view!!.findViewById<EditTextCustom>(ViewIds.edtProvince).setText(value)
        }

    /**
     * This id is set from the picker or by a title match and stays null when nothing matches; null
     * is sent as 0.
     */
    var provinceId: Int? = null

    var district: String
        get() = view!!.findViewById<EditTextCustom>(ViewIds.edtDistrict).text.toString()
        set(value) {
            view!!.findViewById<EditTextCustom>(ViewIds.edtDistrict).setText(value)
        }

    var districtId: Int? = null

    var ward: String
        get() = view!!.findViewById<AutoCompleteCustom>(ViewIds.edtWard).text.toString()
        set(value) {
            view!!.findViewById<AutoCompleteCustom>(ViewIds.edtWard).setText(value)
        }
    var street: String
        get() = view!!.findViewById<AutoCompleteCustom>(ViewIds.edtStreet).text.toString()
        set(value) {
            view!!.findViewById<AutoCompleteCustom>(ViewIds.edtStreet).setText(value)
        }

    /**
     * The coordinates stay empty unless a geocoded address arrives, so a location picked by hand
     * is sent with empty coordinates.
     */
    var latitude = ""
    var longitude = ""

    /**
     * Builds "street, [ward, ]district, province"; for example, street "12 Main", an empty ward,
     * district "D1" and province "P" give "12 Main, D1, P". An empty district still leaves its
     * comma.
     */
    val fullAddress: String
        get() {
            val address = "$district, $province"
            val sAddress = if (ward.isNotEmpty()) "$ward, $address" else
                address
            return "$street, $sAddress"
        }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Loaded once here, so every picker and id lookup uses this snapshot, and stays null if
        // preferences had none.
        locations = preferences.getSavedAddress()
        // The tap only shows progress and registers for a location; the address later arrives
        // through onAddressSelected.
        view!!.findViewById<TextViewCustom>(ViewIds.btnCurrentLocation).setOnClickListener {
            requestLocation()
        }

        view!!.findViewById<TextView>(ViewIds.tvSelectProvince).setOnClickListener {
            showProvinceDialog()
        }

        view!!.findViewById<TextView>(ViewIds.tvSelectDistrict).setOnClickListener {
            showDistrictDialog()
        }
        // This runs after locations is loaded so that fillFromRoom can resolve selectedProvince
        // against it.
        if (editRoom != null)
            fillFromRoom()
    }

    private fun requestLocation() {
        // Outside a BaseActivity the tap does nothing and the progress bar stays hidden.
        if (activity is BaseActivity) {
            view!!.findViewById<ProgressBar>(ViewIds.progressLocation).visibility = View.VISIBLE
            (activity as BaseActivity).locationListener = this
        }
    }

    private fun fillFromRoom() {
        editRoom?.run {
            this@LocationPostFragment.province = this.province
            this@LocationPostFragment.district = this.district
            this@LocationPostFragment.provinceId = this.provinceId
            // selectedProvince is found again by id, so it stays null when the saved list is
            // missing or lacks that id.
            this@LocationPostFragment.selectedProvince = locations?.provinces?.find { it.locationId == this.provinceId }
            this@LocationPostFragment.districtId = this.districtId
            this@LocationPostFragment.ward = this.ward
            this@LocationPostFragment.street = this.street
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.run {
            // When "EDIT_ROOM" is present the fragment is in edit mode; the cast assumes the value
            // is a RoomPost.
            getSerializable("EDIT_ROOM")?.let { //in Edit mode
                editRoom = it as RoomPost
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_location_post, container, false)
    }


    private fun showDistrictDialog() {
        // District choices are keyed by the province id, so without a chosen province a toast asks
        // for the city first.
        if (selectedProvince == null) {
            showToast(getString(R.string.error_city))
            return
        }

        locations?.also { locationResponse ->
            val districtByCity = locationResponse.districts.filter { it.provinceId == selectedProvince?.locationId }
            val districtNames = ArrayList<String>().apply {
                districtByCity.forEach {
                    add(it.title)
                }
            }
            val addressBottomSheet = AddressBottomSheet.newInstance(districtNames, object : IndexCallback {
                override fun onIndexSelected(position: Int) {
                    district = districtNames[position]
                    // The id is looked up again by title, so among same-named districts the first
                    // one wins.
                    districtId = districtByCity.firstOrNull { it.title == district }?.locationId

                }
            })
            activity?.let {
                addressBottomSheet.show(it.supportFragmentManager, "")
            }
        }
    }

    private fun onCitySelected(selectedPosition: Int) {
        locations?.also { locationResponse ->
            selectedProvince = locationResponse.provinces[selectedPosition]
            Timber.d(selectedProvince?.title)
            // Picking a province different from the current text clears district, ward and street,
            // which belonged to the old one; picking the same province again keeps them.
            val provinceChanged = selectedProvince?.title != province
            if (provinceChanged) {
                district = ""
                districtId = null
                ward = ""
                street = ""
            }
            province = selectedProvince?.title ?: ""
            provinceId = selectedProvince?.locationId
        }
    }

    private fun showProvinceDialog() {
        locations?.also { locationResponse ->
            val citiesList = ArrayList<String>().apply {
                locationResponse.provinces.forEach {
                    add(it.title)
                }
            }
            val addressBottomSheet = AddressBottomSheet.newInstance(citiesList, object : IndexCallback {
                override fun onIndexSelected(position: Int) {
                    onCitySelected(position)
                }

            })
            activity?.let {
                addressBottomSheet.show(it.supportFragmentManager, "")
            }

        }
    }

    override fun onAddressSelected(address: Address?) {
        // When the view is gone the method returns without changes, since every property write
        // below needs the view.
        val loading = view?.findViewById<ProgressBar>(ViewIds.progressLocation)
                ?: return

        loading.visibility = View.INVISIBLE
        // A null address only hides the progress bar.
        address?.also {
            latitude = it.latitude.toString()
            longitude = it.longitude.toString()
            // The admin area maps to province and the sub-admin area to district, each passed
            // through normalizeAddress.
            province = (it.adminArea ?: "").normalizeAddress()
            district = (it.subAdminArea ?: "").normalizeAddress()
            // The titles are compared case-insensitively; the district must also share the found
            // provinceId, so an unmatched province leaves both ids null.
            provinceId = locations?.provinces?.find { record -> province.equals(record.title, true) }?.locationId
            districtId = locations?.districts?.find { record -> record.provinceId == provinceId && district.equals(record.title, true) }?.locationId
            Timber.d("provinceId: %s", provinceId)
            Timber.d("districtId: %s", districtId)
            ward = (it.subLocality ?: "").normalizeAddress()
            // For example, a subThoroughfare of "12" with no thoroughfare gives "12" after trim.
            street = "${it.subThoroughfare ?: ""} ${it.thoroughfare ?: ""}".trim()
            // Setting selectedProvince lets the district picker and validate work after geocoding.
            selectedProvince = locations?.provinces?.find { record -> record.title.equals(province, true) }
            Timber.d("adminArea: %s", it.adminArea)
            Timber.d("subAdminArea: %s", it.subAdminArea)
            Timber.d("locality: %s", it.locality)
            Timber.d("subLocality: %s", it.subLocality)
            Timber.d("thoroughfare: %s", it.thoroughfare)
            Timber.d("subThoroughfare: %s", it.subThoroughfare)
            Timber.d("featureName: %s", it.featureName)
            Timber.d("premises: %s", it.premises)
            Timber.d("getAddressLine: %s", it.getAddressLine(it.maxAddressLineIndex))
            Timber.d("String: %s", it.toString())

            // Without a sub-locality, take the ward from the fourth-last part of the first address line
            it.getAddressLine(0)?.split(",")?.let { addresses ->
                if (ward.isEmpty() && addresses.size >= 5) {
                    // For example, "a, b, c, d, e" splits into 5 parts, and index 5-4=1 gives " b"
                    // before normalizing.
                    ward = addresses[addresses.size - 4].normalizeAddress()
                }
            }
        }

    }

    /**
     * Checks province, district, ward and street in that order, stopping at the first failure with
     * a toast and focusing the ward or street field. Success posts the request and returns true.
     */
    fun validate(): Boolean {

        if (province.isEmpty()) {
            showToast(getString(R.string.error_city))
            return false
        }
        // When locations is null this is false, so an empty district passes.
        val isCityContainDistrict = locations?.districts?.any { it.provinceId == selectedProvince?.locationId } == true
        if (district.isEmpty() && isCityContainDistrict) {
            showToast(getString(R.string.error_district))
            return false
        }

        if (ward.isEmpty()) {
            showToast(getString(R.string.error_ward))
            view!!.findViewById<AutoCompleteCustom>(ViewIds.edtWard).requestFocus()
            return false
        }

        if (street.isEmpty()) {
            showToast(getString(R.string.error_street))
            view!!.findViewById<AutoCompleteCustom>(ViewIds.edtStreet).requestFocus()
            return false
        }
        // The names are trimmed and missing ids become 0, but address is built by fullAddress from
        // the untrimmed values.
        val postRequest = PostRequest().apply {
            province = this@LocationPostFragment.province.trim()
            district = this@LocationPostFragment.district.trim()
            provinceId = this@LocationPostFragment.provinceId ?: 0
            districtId = this@LocationPostFragment.districtId ?: 0
            ward = this@LocationPostFragment.ward.trim()
            street = this@LocationPostFragment.street.trim()
            address = fullAddress
            latitude = this@LocationPostFragment.latitude
            longitude = this@LocationPostFragment.longitude
        }
        // The request leaves this fragment only through this event; the code shown does not name
        // who receives it.
        org.greenrobot.eventbus.EventBus.getDefault().post(NavigationEvent(EventType.POSTLOCATION).apply { data = postRequest })
        return true
    }

    companion object
}
