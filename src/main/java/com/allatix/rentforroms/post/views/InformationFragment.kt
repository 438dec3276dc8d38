/*
 * Collects a room listing's price, floor size, rent-or-share choice, property type and utilities,
 * then hands them on as a PostRequest inside a POSTINFO NavigationEvent on the default EventBus.
 * The form is prefilled in onActivityCreated, first from an edited RoomPost and then from a cached
 * PostRequest. Both come from the arguments read in onCreate or from the setters, and the cached
 * values are applied last, so they win. Selected utilities live in the utilities list, which
 * onSelectionChanged toggles and validateAndSubmit joins into a comma-separated code string. The
 * price field is regrouped in German style as the user types, and the location sheet either
 * registers the fragment as the activity's location listener, whose result arrives in
 * onAddressSelected, or sets a delegate on PostRoomActivity.
 */
package com.allatix.rentforroms.post.views

import android.location.Address
import android.os.Bundle
import android.text.Editable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ViewIds
import c.c.a.nav.EventType
import c.c.a.nav.NavigationEvent
import app.adapter.SelectionListener
import app.adapter.UtilityAdapter
import app.auth.BaseActivity
import app.auth.PostEditorFragment
import app.model.FilterOption
import app.model.PostRequest
import app.model.RoomPost
import com.allatix.rentforroms.R
import com.allatix.rentforroms.customs.EditTextCustom
import com.allatix.rentforroms.customs.TextViewCustom
import com.allatix.rentforroms.post.PostRoomActivity
import com.allatix.rentforroms.ui.AddressSelectionListener
import com.allatix.rentforroms.utils.RentalUtils
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.greenrobot.eventbus.EventBus
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

/**
 * Serves as the price field's text watcher (afterTextChanged is overridden here), as the address
 * listener and as the utility grid's selection listener.
 */
class InformationFragment : PostEditorFragment(),  AddressSelectionListener, SelectionListener {

    /**
     * Currently selected utility options, kept in the order they were added; this order decides
     * the order of codes in the submitted string.
     */
    val utilities = ArrayList<FilterOption>()

    /**
     * These stay "" until onAddressSelected gets a non-null address, and validateAndSubmit does
     * not copy them into the request.
     */
    var latitude = ""
    var longitude = ""
    var province = ""
    var district = ""

    /**
     * Taken from the "EDIT_ROOM" and "CACHE_ROOM" arguments or the setters, and read only in
     * onActivityCreated.
     */
    private var editRoom: RoomPost? = null
    private var cachedRoom: PostRequest? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Click
        view!!.findViewById<TextViewCustom>(ViewIds.fieldLocation)
            .setOnClickListener{ onLocationFieldClick(it) }

        view!!.findViewById<TextView>(ViewIds.fieldMap).setOnClickListener {onMapFieldClick(it)}

        view!!.findViewById<ScrollView>(ViewIds.scrollArea).setOnClickListener {onScrollAreaClick(it)}

        // Utilities recycler
        context?.let { ctx ->
            val layoutManager = GridLayoutManager(ctx, 4)

            // Nested scrolling is turned off so the four-column grid moves with the surrounding
            // ScrollView instead of scrolling on its own.
            view!!.findViewById<RecyclerView>(ViewIds.recyclerUtilities).setHasFixedSize(true)
            view!!.findViewById<RecyclerView>(ViewIds.recyclerUtilities).isNestedScrollingEnabled = false
            view!!.findViewById<RecyclerView>(ViewIds.recyclerUtilities).layoutManager = layoutManager

            // Adapter
            var utilityList = RentalUtils.getUtilityOptions(ctx)

            // Options are matched by code because entries in utilities can be objects from an
            // earlier option list. Each stored code must match an option, since first() throws on
            // an empty list.
            if (utilities.isNotEmpty()) {
                // select the ones already selected
                for (_item in utilities) {
                    val selected_list = ArrayList<FilterOption>()
                    utilityList.map {
                        if (it.code == _item.code) {
                            selected_list.add(it)
                        }
                    }
                    selected_list.first().selected = true
                }
            }

            val adapter = UtilityAdapter(utilityList, ctx, this)
            view!!.findViewById<RecyclerView>(ViewIds.recyclerUtilities).adapter = adapter
        }

        // Price formatting

        view!!.findViewById<EditTextCustom>(ViewIds.edtPrice).addTextChangedListener(this)

        if (editRoom != null) {
            // edit the room
            fillEditForm()
        }


        // Runs after fillEditForm, so where both rooms exist the cached price, size, radios and
        // utilities replace the edited room's values.
        cachedRoom?.let {
            view!!.findViewById<EditTextCustom>(ViewIds.edtPrice).setText(it.price)
            formatPriceInput()
            view!!.findViewById<EditTextCustom>(ViewIds.edtSize).setText(it.size)

            // Here shareRoom is the string "1", while fillEditForm compares the RoomPost field
            // with the number 1.
            val shareId = if(it.shareRoom == "1") R.id.radioButtonShare else R.id.radioButtonForRent
            view!!.findViewById<RadioGroup>(ViewIds.rgForRentOrShare).check(shareId)

            selectRoomType(it.propertyType)
            loadUtilities(it.utilities)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_information, container, false)
    }

    /**
     * onCreate runs before onActivityCreated. An argument overwrites a room given through a
     * setter, and a missing argument leaves that room in place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            val __room = it.getSerializable("EDIT_ROOM")
            if (__room != null) editRoom = (__room as RoomPost)

            val cached = it.getSerializable("CACHE_ROOM")
            if (cached != null) cachedRoom = (cached as PostRequest)
        }
    }

    override fun onAddressSelected(address: Address?) {

        // Hidden even when address is null, which ends the spinner shown by openMapSelection.
        view!!.findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.INVISIBLE

        if (address != null) {
            latitude = address.latitude.toString()
            longitude = address.longitude.toString()

            // adminArea may be null on an Address; it is stored as "" then.
            province = address.adminArea ?: ""

            // A null or empty subAdminArea both end up as "".
            district = if (address.subAdminArea != null && address.subAdminArea.isNotEmpty()) {
                address.subAdminArea
            } else {
                ""
            }

            view!!.findViewById<EditText>(ViewIds.edtAddress)?.setText(address.getAddressLine(0))

            Log.d("Province :", province)
            Log.d("District :", district)
        }
    }

    private fun showLocationOptions() {
        context?.let {
            val bottomSheetDialog = BottomSheetDialog(it)
            val sheetView =
                LayoutInflater.from(it).inflate(R.layout.view_option_map, null)

            sheetView.findViewById<TextViewCustom>(ViewIds.tvMapOption)
                .setOnClickListener { this.onMapOptionClicked(bottomSheetDialog, it)}

            sheetView.findViewById<TextViewCustom>(ViewIds.tvPostOption)
                .setOnClickListener { onPostOptionClicked(bottomSheetDialog, it)}

            bottomSheetDialog.setContentView(sheetView)
            bottomSheetDialog.show()
        }
    }

    /**
     * Any other value, including "", leaves the group's current check unchanged.
     */
    private fun selectRoomType(roomType: String){
        when(roomType) {
            "room" -> view!!.findViewById<RadioGroup>(ViewIds.rgRoomType).check(R.id.rbRoom)
            "apartment" -> view!!.findViewById<RadioGroup>(ViewIds.rgRoomType).check(R.id.rbApartment)
            "mini_apartment" -> view!!.findViewById<RadioGroup>(ViewIds.rgRoomType).check(R.id.rbMiniApartment)
            "full_house" -> view!!.findViewById<RadioGroup>(ViewIds.rgRoomType).check(R.id.rbHouse)
            else -> {

            }
        }
    }

    fun loadUtilities(utilitesStr: String?){

        // A null or empty string leaves both utilities and the adapter untouched.
        if (utilitesStr != null && utilitesStr.isNotEmpty()){

            context?.let {
                val utilityList = RentalUtils.getUtilityOptions(it)

                // Cleared so that repeated calls replace earlier selections instead of adding to
                // them.
                utilities.clear()

                if (utilitesStr.isNotEmpty()) {

                    // find already selected utilities and add them
                    val _selected_utilities = utilitesStr.split(",")

                    for (_utility in _selected_utilities) {

                        val selected_list = ArrayList<FilterOption>()
                        utilityList.map {
                            if (it.code == _utility) {
                                selected_list.add(it)
                            }
                        }

                        selected_list.first().let {
                            it.selected = true
                            utilities.add(it)
                        }
                    }
                }

                // A new adapter is built so the grid shows the new selected flags; here utilities
                // holds the very objects in the adapter's list.
                val adapter = UtilityAdapter(utilityList, it, this@InformationFragment)
                view!!.findViewById<RecyclerView>(ViewIds.recyclerUtilities).adapter = adapter

            }
        }
    }

    private fun openMapSelection(){

        // Only a BaseActivity host gets the listener; with any other host nothing happens and no
        // spinner appears.
        if (activity is BaseActivity) {
            view!!.findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.VISIBLE

            (activity as BaseActivity).locationListener = this
        }
    }

    private fun attachPostListener(){
        (activity as? PostRoomActivity)?.let {
            // The delegate is an empty object implementing LocationPostMarker. If the host is not
            // a PostRoomActivity, nothing is set.
            it.setDelegate(object : LocationPostMarker {})
        }
    }

    private fun getRoomType(): String{

        // When no button is checked the id is -1, which falls through to "room" just like rbRoom.
        val selectedId = view!!.findViewById<RadioGroup>(ViewIds.rgRoomType).checkedRadioButtonId

        return when(selectedId) {
            R.id.rbApartment -> "apartment"
            R.id.rbHouse -> "full_house"
            R.id.rbMiniApartment -> "mini_apartment"
            else -> "room"
        }
    }

    private fun getUtilitiesString(): String{
        var str = ""

        // Codes "x", "y" and "z" give "x,y,z", and an empty list gives "". This is the same format
        // loadUtilities splits.
        if (utilities.isNotEmpty()){
            utilities.forEachIndexed { index, s ->
                str += if (str.isNotEmpty()) {
                    "," + s.code
                } else{
                    s.code
                }
            }
        }

        return str
    }

    /**
     * Price is checked before size, and only the first failure is reported, with a toast and focus
     * on that field. On false nothing is posted.
     */
    fun validateAndSubmit(): Boolean{

        if (view!!.findViewById<EditTextCustom>(ViewIds.edtPrice).text.isEmpty()){
            showToast(getString(R.string.error_price_empty))
            view!!.findViewById<EditTextCustom>(ViewIds.edtPrice).requestFocus()

            return false
        } else {

            val price = view!!.findViewById<EditTextCustom>(ViewIds.edtPrice).text
                .toString()

            // Grouping marks are dropped before parsing: "150.000" becomes 150000.0 and passes,
            // while "99.999" becomes 99999.0 and is rejected.
            val priceFinal = (price.trim().replace(",","").replace(".","")).toDouble()

            if (priceFinal < 100000.0){
                showToast(getString(R.string.error_price_invalid))
                view!!.findViewById<EditTextCustom>(ViewIds.edtPrice).requestFocus()

                return false
            }
        }

        if (view!!.findViewById<EditTextCustom>(ViewIds.edtSize).text.isEmpty()){
            showToast(getString(R.string.error_size_empty))
            view!!.findViewById<EditTextCustom>(ViewIds.edtSize).requestFocus()

            return false
        } else {

            val size = view!!.findViewById<EditTextCustom>(ViewIds.edtSize).text
                .toString().trim()

            // Text that is no whole number, such as whitespace only, counts as 0 and is rejected
            // below.
            val sizeInt = size.toIntOrNull() ?: 0

            // "6" passes, "5" is rejected.
            if (sizeInt < 6) {
                showToast(getString(R.string.error_size_invalid))
                view!!.findViewById<EditTextCustom>(ViewIds.edtSize).requestFocus()

                return false
            }
        }

        val room = PostRequest()

        // Any state other than radioButtonForRent being checked, including no check at all, yields
        // "1".
        room.shareRoom = if (view!!.findViewById<RadioGroup>(ViewIds.rgForRentOrShare)
            .checkedRadioButtonId == R.id.radioButtonForRent) "0" else "1"

        room.propertyType = getRoomType()
        // The price is stored without separators, so "1.500.000" is sent as "1500000".
        room.price = view!!.findViewById<EditTextCustom>(ViewIds.edtPrice).text
            .toString().trim().replace(",","").replace(".","")

        room.size = view!!.findViewById<EditTextCustom>(ViewIds.edtSize).text
            .toString().trim()

        room.utilities = getUtilitiesString()

        // The request leaves the fragment only through this event; true is returned once it is
        // posted.
        val event = NavigationEvent(EventType.POSTINFO)
        event.data = room

        EventBus.getDefault().post(event)

        return true
    }

    /**
     * Takes effect only if called before onActivityCreated, and a "EDIT_ROOM" argument read later
     * in onCreate replaces it.
     */
    fun setEditRoom(room: RoomPost?){
        editRoom = room
    }

    private fun fillEditForm(){

        editRoom?.let {

            view!!.findViewById<EditTextCustom>(ViewIds.edtPrice).setText(it.price)
            // Called directly because afterTextChanged formats only while the price field has
            // focus, which it lacks during prefill.
            formatPriceInput()

            view!!.findViewById<EditTextCustom>(ViewIds.edtSize).setText(it.area.toString())

            // The share flag on RoomPost is compared as a number here.
            val shareId = if(it.shareRoom == 1) R.id.radioButtonShare else R.id.radioButtonForRent
            view!!.findViewById<RadioGroup>(ViewIds.rgForRentOrShare).check(shareId)

            selectRoomType(it.propertyType)
            loadUtilities(it.utilities)
        }
    }

    fun setCachedRoom(room: PostRequest?){
        cachedRoom = room
    }

    /**
     * Toggles by code, not object identity, because utilities may hold objects from an earlier
     * option list than the adapter's. Tapping an option removes it, and tapping it again appends
     * it at the end.
     */
    override fun onSelectionChanged(utility: FilterOption) {

        val selected_list = ArrayList<FilterOption>()
        for (_item in utilities) {
            if (_item.code == utility.code) {
                selected_list.add(_item)
            }
        }

        if (selected_list.isEmpty()){
            // add utility
            utilities.add(utility)

        } else {
            // remove utility
            utilities.remove(selected_list.first())
        }
    }

    override fun afterTextChanged(s: Editable?) {
        // The focus check means text set by code is not regrouped here. The empty check keeps a
        // cleared field from being parsed.
        if (view!!.findViewById<EditTextCustom>(ViewIds.edtPrice).isFocused &&
            s.toString().isNotEmpty()) {
            formatPriceInput()
        }
    }

    // Reformats the price with German digit grouping, detaching the watcher while the text is replaced
    private fun formatPriceInput(){

        if (view!!.findViewById<EditTextCustom>(ViewIds.edtPrice).text.isNotEmpty()){

            // Without removing the watcher, setText would fire afterTextChanged, which while
            // focused calls this method again, over and over.
            view!!.findViewById<EditTextCustom>(ViewIds.edtPrice).removeTextChangedListener(this)

            val formatter = NumberFormat.getNumberInstance(Locale.GERMAN) as DecimalFormat

            val price = view!!.findViewById<EditTextCustom>(ViewIds.edtPrice).text
                .toString()

            val priceFinal = (price.trim().replace(",","").replace(".","")).toDouble()

            val formatted = formatter.format(priceFinal)

            view!!.findViewById<EditTextCustom>(ViewIds.edtPrice).setText(formatted)
            // The cursor goes to the end because setText resets it.
            view!!.findViewById<EditTextCustom>(ViewIds.edtPrice).setSelection(formatted.length)
            view!!.findViewById<EditTextCustom>(ViewIds.edtPrice).addTextChangedListener(this)
        }
    }

    /**
     * The location field and the map field both open the same option sheet.
     */
    private fun onLocationFieldClick(v: View){

        showLocationOptions()
    }

    private fun onMapFieldClick(v: View) {
        showLocationOptions()
    }

    /**
     * A tap on empty scroll space closes the soft keyboard.
     */
    private fun onScrollAreaClick(v: View){
        hideKeyboard()
    }

    /**
     * Each sheet option runs its action and then dismisses the sheet.
     */
    private fun onMapOptionClicked(dialog: BottomSheetDialog, v: View){
        openMapSelection()
        dialog.dismiss()
    }

    private fun onPostOptionClicked(dialog: BottomSheetDialog, v: View){
        attachPostListener()
        dialog.dismiss()
    }
}
