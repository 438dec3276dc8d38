/*
 * Shows a vertical RecyclerView of photos through PhotoAdapter. The list holds 20 Photo objects,
 * all using the same fixed image URL.
 */
package com.allatix.rentforroms.features

import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.ViewIds
import app.adapter.PhotoAdapter
import app.auth.BaseActivity
import app.model.Photo

import com.allatix.rentforroms.R

class ImageActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image)
        val layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(ViewIds.recyclerView).run {
            // Tells RecyclerView that adapter changes do not alter its own size, which saves
            // layout passes.
            setHasFixedSize(true)
            setLayoutManager(layoutManager)
        }
        val photoList = ArrayList<Photo>()
        var i = 0
        // i is incremented before the check, so the body runs for i from 1 to 20 and adds 20
        // photos.
        do {
            i++
            val photo = Photo()
            photo.imageUrl = "https://pix10.agoda.net/hotelImages/81751/-1/82f907e575d9d8f685b84963c38ae130.jpg?s=1024x768"
            photoList.add(photo)
        } while (i < 20)
        val adapter = PhotoAdapter(photoList, this)
        findViewById<RecyclerView>(ViewIds.recyclerView).setAdapter(adapter)
    }
}
