/*
 * Provides a fragment whose whole view is the fragment_share_rooms layout, inflated without
 * attaching to the container; it keeps no state, takes nothing from its arguments and has an empty
 * companion object.
 */
package com.allatix.rentforroms.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.allatix.rentforroms.R

class ShareRoomsFragment : Fragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_share_rooms, container, false)
    }

    companion object
}
