/*
 * Lists the adverts returned by getMyAdvert in a RecyclerView with pull-to-refresh, and lets each
 * one be viewed, edited or deleted. Each load goes through loadRooms and applyRooms, which replace
 * rooms, the list AdvertAdapter was built with, since there is no paging. Tapping a row stores it
 * in selectedAdvert and opens a bottom sheet. The view, edit and delete actions all read that
 * field, so it must be set before any of them runs. Deletion goes through a confirmation dialog
 * and then deleteAdvert, and only a successful status removes the row and updates the empty-state
 * text.
 */
package com.allatix.rentforroms.fragments

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ViewIds
import app.adapter.AdvertAdapter
import app.auth.FeedItemType
import app.auth.PostEditorFragment
import c.c.a.nav.AdvertClickListener
import c.c.a.nav.EventType
import c.c.a.nav.NavigationEvent
import c.c.a.nav.ResultCallback
import app.model.AdvertListResponse
import app.model.ApiResponse
import app.model.RoomPost
import com.allatix.rentforroms.R
import com.allatix.rentforroms.customs.SwipeRefreshLayoutCustom
import com.allatix.rentforroms.customs.TextViewCustom
import com.allatix.rentforroms.utils.Navigator
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.greenrobot.eventbus.EventBus

class MyRoomsFragment : PostEditorFragment(), AdvertClickListener {

    /**
     * The advert last tapped; it stays set after the sheet closes and is read again by the
     * asynchronous delete callback.
     */
    private var selectedAdvert: RoomPost? = null
    private var adapter: AdvertAdapter? = null
    /**
     * Backing list passed to AdvertAdapter; applyRooms and updateEmptyState both read it.
     */
    private var rooms = ArrayList<Any>()
    /**
     * Filled in onCreate from the "param1" and "param2" arguments; create() supplies an empty
     * bundle, so both stay null in that case.
     */
    private var argumentOne: String? = null
    private var argumentTwo: String? = null

    override fun showItems(type: FeedItemType) {
    }

    override fun onLinkClick(url: String) {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_my_rooms, container, false)
    }

    /**
     * Row taps open the options sheet instead of going straight to the detail screen.
     */
    override fun onRoomClick(advert: RoomPost) {
        selectedAdvert = advert
        showOptionsMenu()
    }

    /**
     * True when the list is not being scrolled; it needs a live view because of view!!.
     */
    override fun isListIdle(): Boolean {
        return view!!.findViewById<RecyclerView>(ViewIds.myRoomsRecycler).scrollState == RecyclerView.SCROLL_STATE_IDLE
    }

    /**
     * Wires the toolbar buttons and sets up the list, then loads only when no adapter exists yet.
     * An existing adapter, with the rooms it holds, is reattached without a new request.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        view!!.findViewById<ImageView>(ViewIds.backButton).setOnClickListener { onBackInfoClick(it) }
        view!!.findViewById<ImageView>(ViewIds.addButton).setOnClickListener { onAddClick(it) }
        view!!.findViewById<ImageView>(ViewIds.addButton).visibility = View.VISIBLE

        context?.let { context ->
            view!!.findViewById<TextView>(ViewIds.toolbarTitle).text = getString(R.string.phongcuatoi)
            val linearLayoutManager = LinearLayoutManager(context)
            view!!.findViewById<RecyclerView>(ViewIds.myRoomsRecycler).setLayoutManager(linearLayoutManager)
            view!!.findViewById<RecyclerView>(ViewIds.myRoomsRecycler).setHasFixedSize(true)
            // The empty-state text starts hidden. It is shown again by an error, a failed status,
            // an empty result or a deletion that leaves no rooms.
            view!!.findViewById<TextViewCustom>(ViewIds.myRoomsEmptyText).visibility = View.GONE

            if (adapter != null) {
                view!!.findViewById<RecyclerView>(ViewIds.myRoomsRecycler).adapter = adapter
            } else {
                adapter = AdvertAdapter(rooms, context, this, true)
                view?.findViewById<RecyclerView>(ViewIds.myRoomsRecycler)?.adapter = adapter
                loadRooms()
            }

        }
        // Pull-to-refresh reloads the whole list, since applyRooms replaces rooms in full.
        view!!.findViewById<SwipeRefreshLayoutCustom>(ViewIds.myRoomsSwipeRefresh).setOnRefreshListener { onRefresh() }
    }

    private fun onBackInfoClick(v: View) {
        EventBus.getDefault().post(NavigationEvent(EventType.ONBACKINFO))
    }

    private fun onAddClick(v: View) {
        activity?.let { Navigator.openPostRoom(it, null) }
    }

    private fun onRefresh() {
        loadRooms()
    }

    private fun loadRooms() {
        // Skipped without a view; otherwise the spinner is shown until a response or an error
        // arrives.
        if (view?.findViewById<SwipeRefreshLayoutCustom>(ViewIds.myRoomsSwipeRefresh) == null) return
        view!!.findViewById<SwipeRefreshLayoutCustom>(ViewIds.myRoomsSwipeRefresh).isRefreshing = true
        apiService.getMyAdvert(object : ResultCallback<AdvertListResponse> {
            override fun onError(error: String) {
                // The view can be destroyed while the request is in flight, so each callback
                // checks it again.
                if (view?.findViewById<SwipeRefreshLayoutCustom>(ViewIds.myRoomsSwipeRefresh) == null) return
                view!!.findViewById<SwipeRefreshLayoutCustom>(ViewIds.myRoomsSwipeRefresh).isRefreshing = false
                showToast(error)
                // The error text is shown where the empty-state message normally goes.
                view!!.findViewById<TextViewCustom>(ViewIds.myRoomsEmptyText).visibility = View.VISIBLE
                view!!.findViewById<TextViewCustom>(ViewIds.myRoomsEmptyText).text = error
            }

            override fun onSuccess(result: AdvertListResponse) {
                if (view?.findViewById<SwipeRefreshLayoutCustom>(ViewIds.myRoomsSwipeRefresh) == null) return
                if (result.isStatus) {
                    view!!.findViewById<SwipeRefreshLayoutCustom>(ViewIds.myRoomsSwipeRefresh).isRefreshing = false
                    applyRooms(result)
                } else {
                    // A failed status shows the server's message in the empty-state text.
                    view!!.findViewById<TextViewCustom>(ViewIds.myRoomsEmptyText).visibility = View.VISIBLE
                    view!!.findViewById<TextViewCustom>(ViewIds.myRoomsEmptyText).text = result.message
                }
            }
        })
    }

    /**
     * Replaces rooms with the result: 5 old rows and 3 new ones leave 3. The adapter is notified
     * only while the RecyclerView exists, and zero adverts show the my_room_empty message.
     */
    private fun applyRooms(result: AdvertListResponse) {
        if (rooms.isNotEmpty()) {
            rooms.clear()
        }
        rooms.addAll(result.adverts)
        if (view?.findViewById<RecyclerView>(ViewIds.myRoomsRecycler) != null) {
            adapter?.notifyDataSetChanged()
        }
        if (result.adverts.isEmpty()) {
            view!!.findViewById<TextViewCustom>(ViewIds.myRoomsEmptyText).visibility = View.VISIBLE
            view!!.findViewById<TextViewCustom>(ViewIds.myRoomsEmptyText).text = getString(R.string.my_room_empty)
        } else {
            view!!.findViewById<TextViewCustom>(ViewIds.myRoomsEmptyText).visibility = View.GONE
        }
    }

    private fun openAdvert() {
        activity?.let {
            val args = Bundle()
            args.putSerializable("ARG_ADVERT", selectedAdvert)
            Navigator.openRoom(it, selectedAdvert, true)
        }
    }

    private fun editAdvert() {
        activity?.let { Navigator.openPostRoom(it, selectedAdvert) }
    }

    /**
     * Asks for confirmation; only the positive button calls deleteSelectedAdvert, while the
     * negative one just closes the dialog.
     */
    private fun confirmDelete() {
        context?.let {
            val builder = AlertDialog.Builder(it)
                    .setMessage(getString(R.string.bancochac))
                    .setPositiveButton(getString(R.string.yes)) { _: DialogInterface, _: Int -> deleteSelectedAdvert() }
                    .setNegativeButton(getString(R.string.no)) { _: DialogInterface, _: Int ->  }
            val alert = builder.show()
            // AlertDialog creates its buttons when it is shown, so the colours are set after
            // show().
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED)
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY)
        }
    }

    /**
     * Does nothing when no advert is selected. A progress dialog covers the request and is
     * dismissed on both outcomes, and the result message is toasted whether or not the status
     * succeeded.
     */
    private fun deleteSelectedAdvert() {
        selectedAdvert?.let { advert ->
            showDialog()
            apiService.deleteAdvert(advert.postId, object : ResultCallback<ApiResponse> {
                override fun onError(error: String) {
                    dismissDialog()
                    showToast(error)
                }

                override fun onSuccess(result: ApiResponse) {
                    dismissDialog()
                    if (result.isStatus) {
                        // Only a successful status removes the row locally; the list is not
                        // reloaded from the server.
                        updateEmptyState()
                    }
                    showToast(result.message)
                }
            })
        }
    }

    /**
     * Removes the selected advert through the adapter, then shows or hides the empty text based on
     * rooms, the list the adapter was built with. It needs the view to exist because of view!!.
     */
    private fun updateEmptyState() {
        val adap = adapter
        val adv = selectedAdvert
        if (adv != null && adap != null) {
            adap.removeRoom(adv)
        }
        if (rooms.isEmpty()) {
            view!!.findViewById<TextViewCustom>(ViewIds.myRoomsEmptyText).visibility = View.VISIBLE
        } else {
            view!!.findViewById<TextViewCustom>(ViewIds.myRoomsEmptyText).visibility = View.GONE
        }
    }

    /**
     * Builds a bottom sheet from menu_option_post_room; inside this block the local view shadows
     * the fragment's view.
     */
    private fun showOptionsMenu() {
        context?.let { context ->
            val bottomSheetDialog = BottomSheetDialog(context)
            val view = LayoutInflater.from(context).inflate(R.layout.menu_option_post_room, null)

            // Each option runs its action and then dismisses the sheet. Delete only opens the
            // confirmation dialog, so the sheet closes before the user answers.
            view.findViewById<TextView>(ViewIds.optionView).setOnClickListener { v ->
                openAdvert()
                bottomSheetDialog.dismiss()
            }

            view.findViewById<TextView>(ViewIds.optionEdit).setOnClickListener { v ->
                editAdvert()
                bottomSheetDialog.dismiss()
            }

            view.findViewById<TextView>(ViewIds.optionDelete).setOnClickListener { v ->
                confirmDelete()
                bottomSheetDialog.dismiss()
            }

            bottomSheetDialog.setContentView(view)
            bottomSheetDialog.show()
        }
    }

    companion object {
        /**
         * Creates a new instance with an empty argument bundle.
         */
        fun create(): MyRoomsFragment {
            val fragment = MyRoomsFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Reads optional string arguments; a missing key yields null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            argumentOne = it.getString("param1")
            argumentTwo = it.getString("param2")
        }
    }
}
