/*
 * Runs the photo step of the post editor. It keeps up to six items in one list that a two-column
 * grid adapter shares and displays. The items are picker images, an edited room's photos or a
 * cached request's photos and paths. onCreate reads the edit and cache arguments, onCreateView
 * builds the adapter and onActivityCreated sets up the grid and fills an empty list. Picker
 * results come in through onLocationsLoaded. postImages packs the list, the chosen thumbnail and
 * the deleted photos into a PostRequest and posts it as a POSTIMAGES event.
 */
package com.allatix.rentforroms.post.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ViewIds
import app.adapter.PhotoAdapter2
import app.adapter.PhotoAdapterListener
import app.adapter.PhotoViewHolder
import app.auth.PhotoPickerActivity
import app.auth.PostEditorFragment
import c.c.a.nav.EventType
import c.c.a.nav.NavigationEvent
import app.model.PostRequest
import app.model.RoomPost
import com.esafirm.imagepicker.model.Image
import com.allatix.rentforroms.R
import org.greenrobot.eventbus.EventBus

class ChooseImagesFragment : PostEditorFragment(), LocationsLoadedListener, PhotoAdapterListener {

    private var adapter: PhotoAdapter2? = null

    private var editRoom: RoomPost? = null

    private var cachedRoom: PostRequest? = null

   /**
    * The adapter is built on this same list, so every change here must be followed by an adapter
    * notify call.
    */
   private  val photos = ArrayList<Any>()

    /**
     * The picker limit is what is left of six; for example, with 4 photos it opens with a limit of
     * 2. It only opens when the host activity is a PhotoPickerActivity, and at six photos it shows
     * a toast instead.
     */
    private fun requestPhotos() {
        if (photos.size < 6) {
            val activity = activity
            if (activity is PhotoPickerActivity) {
                activity.openImagePicker(this, 6 - photos.size)
            }
        } else {
            showToast(getString(R.string.maximum_photo_message))
        }

    }

    /**
     * Shows the count, such as "3/6", and swaps the empty label for the hint once any photo
     * exists.
     */
    private fun updatePhotoCount() {
        requireView().findViewById<TextView>(ViewIds.photoCountText).text = "${photos.size}/6"
        requireView().findViewById<TextView>(ViewIds.emptyPhotosText).visibility =
            if (photos.isEmpty()) View.VISIBLE else View.INVISIBLE
        requireView().findViewById<TextView>(ViewIds.photosHintText).visibility =
            if (photos.isEmpty()) View.INVISIBLE else View.VISIBLE
    }

    /**
     * The adapter refresh and the counter update run only when editRoom is set.
     */
    private fun reloadPhotos() {
        photos.clear()
        editRoom?.let { editRoom ->
            photos.addAll(editRoom.photos)
            adapter?.selectFirst()
            adapter?.notifyDataSetChanged()
            updatePhotoCount()
        }
    }

    fun getAdapter(): PhotoAdapter2? {
        return adapter
    }

    /**
     * Builds the same photo and thumbnail data as postImages, but without the thumbnail id,
     * deletions, the empty check or an event.
     */
    fun buildCachedRoom(): PostRequest {
       val request = PostRequest()
        request.updateDisplayPhotos(photos)
        adapter?.let {
            request.thumbnailIndex = it.findSelectedIndex()
        }
        return request
    }

    /**
     * Returns the live list that the adapter also uses, not a copy.
     */
    fun getPhotos(): ArrayList<Any > {
        return photos
    }

    /**
     * Returns false after a toast when no photo is chosen. Otherwise it posts the request and
     * returns true.
     */
    fun postImages(): Boolean {
        if (photos.isEmpty()) {
            showToast(getString(R.string.error_image_empty))
            return false
        }
        val event = NavigationEvent(EventType.POSTIMAGES)
       val request = PostRequest()
        request.updateDisplayPhotos(photos)
        adapter?.let {
            request.thumbnailIndex = it.findSelectedIndex()
            request.thumbnailId = it.selectedPhotoId
            request.photosToDelete.addAll(it.deletedPhotos)
        }
        event.data = request
        EventBus.getDefault().post(event)
        return true
    }

    fun setAdapter(adapter: PhotoAdapter2?) {
        this.adapter = adapter
    }

    fun setEditRoom(editRoom: RoomPost?) {
        this.editRoom = editRoom
    }

    fun setCachedRoom(cachedRoom: PostRequest?) {
        this.cachedRoom = cachedRoom
    }

    override fun onItemSelectionChanged(position: Int, selected: Boolean) {
        // Only bound, on-screen rows have a holder, so a selection change at an off-screen
        // position updates no view here.
        val holder = requireView().findViewById<RecyclerView>(ViewIds.photosRecyclerView).findViewHolderForAdapterPosition(position)
        if (holder is PhotoViewHolder) {
            holder.presentView.visibility = if (selected) View.VISIBLE else View.INVISIBLE

        }
    }

    override fun onLocationsLoaded(photos: ArrayList<Image>) {
        // On the first delivery with no adapter yet, it creates the adapter on the shared list and
        // attaches it only if the grid view already exists.
        if (this.photos.isEmpty() && adapter == null) {
            this.photos.addAll(photos)
            context?.let {
                setAdapter(PhotoAdapter2(getPhotos(), it, this))
                if (view?.findViewById<RecyclerView>(ViewIds.photosRecyclerView) != null) requireView().findViewById<RecyclerView>(ViewIds.photosRecyclerView)
                    .adapter =
                    getAdapter()
            }
        } else {
            val size = this.photos.size
            this.photos.addAll(photos)
            // The list was empty before, so the whole adapter is refreshed.
            if (this.photos.size == photos.size) {
                adapter?.selectFirst()
                adapter?.notifyDataSetChanged()
            } else {
                // Only the new items are announced. For example, with 2 existing and 3 new photos,
                // the inserted range starts at 2 and has 3 items.
                adapter?.notifyItemRangeInserted(size, photos.size)
            }
        }
        updatePhotoCount()

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        context?.let {
            val layoutManager = GridLayoutManager(it, 2)
            requireView().findViewById<RecyclerView>(ViewIds.photosRecyclerView).layoutManager = layoutManager
        }
        requireView().findViewById<RecyclerView>(ViewIds.photosRecyclerView).setHasFixedSize(true)
        requireView().findViewById<TextView>(ViewIds.addPhotoButton).setOnClickListener {
            requestPhotos()
        }
        // Attaches an adapter that was created before this view existed, for example by
        // onLocationsLoaded.
        if (adapter != null) requireView().findViewById<RecyclerView>(ViewIds.photosRecyclerView).adapter = adapter
        updatePhotoCount()
        // The grid's own list, once filled, is the user's choice; only an empty one is rebuilt,
        // from an edited room's photos before a cached request.
        if (photos.isNotEmpty()) return
        if (editRoom != null) {
            reloadPhotos()
        } else cachedRoom?.let {cachedRoom->
            photos.clear()
            photos.addAll(cachedRoom.photos)
            photos.addAll(cachedRoom.photoPaths)
            adapter?.selectPosition(cachedRoom.thumbnailIndex)
            adapter?.notifyDataSetChanged()
            updatePhotoCount()
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Both arguments are serialized objects and are cast without a type check; either one
            // may be absent.
            val edit = it.getSerializable("EDIT_ROOM")
            edit?.let { editRoom ->
                setEditRoom(editRoom as RoomPost)
            }
            val cache = it.getSerializable("CACHE_ROOM")
            cache?.let { cachedRoom ->
                setCachedRoom(cachedRoom as PostRequest)
            }
        }

    }
    /**
     * The adapter changes the shared list itself, so only the counter needs refreshing here.
     */
    override fun onItemRemoved(position: Int) {
        updatePhotoCount()
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = inflater.inflate(R.layout.fragment_choose_images, container, false)
        // Builds the adapter only once. An adapter created earlier is kept and attached later in
        // onActivityCreated.
        if (adapter == null) {
            context?.let {
                setAdapter(PhotoAdapter2(getPhotos(), it, this))
                layout.findViewById<RecyclerView>(ViewIds.photosRecyclerView)?.adapter = getAdapter()
            }
        }
        return layout
    }


}
