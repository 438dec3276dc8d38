/*
 * Shows a list of address strings in a bottom sheet and reports which row was tapped. newInstance
 * stores the list and the receiving IndexCallback in fields. Once the activity is created, the
 * sheet wires a RecyclerView to an AddressAdapter that calls back into this sheet. The sheet then
 * closes itself and passes the position on to that listener.
 */
package com.allatix.rentforroms.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.ViewIds
import app.adapter.AddressAdapter
import c.c.a.nav.IndexCallback

import com.allatix.rentforroms.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class AddressBottomSheet: BottomSheetDialogFragment() , IndexCallback {

    companion object {
        /**
         * Both values are set on fields after construction rather than through a Bundle, so they
         * exist only on the instance built here.
         */
        fun newInstance(data: ArrayList<String>, delegate: IndexCallback): AddressBottomSheet {
            val addressBottomSheet = AddressBottomSheet()
            addressBottomSheet.addresses = data
            addressBottomSheet.listener = delegate
            return addressBottomSheet
        }
    }

    var addresses: ArrayList<String> = arrayListOf()
    private var adapter: AddressAdapter? = null
    var listener: IndexCallback? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Without a context no adapter is created and the RecyclerView is left empty.
        if(context != null) {
            // The sheet itself is passed as the adapter's callback, so row taps arrive in
            // onIndexSelected below rather than going straight to listener.
            adapter = AddressAdapter(addresses, context!!, this)

            val linearLayoutManager = LinearLayoutManager(context)
            requireView().findViewById<RecyclerView>(ViewIds.recyclerAddress).setHasFixedSize(true)
            requireView().findViewById<RecyclerView>(ViewIds.recyclerAddress).layoutManager = linearLayoutManager
            requireView().findViewById<RecyclerView>(ViewIds.recyclerAddress).adapter = adapter
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_address, container, false)

    /**
     * The tap is forwarded after dismiss(), with the same position the adapter reported.
     */
    override fun onIndexSelected(position: Int) {
        dismiss()
        listener?.onIndexSelected(position)
    }
}
