/*
 * Shows a mixed list of Photo, Image and String entries as thumbnails, with one selected entry
 * marked. Tapping a row selects it and tapping its delete button removes it, and both are reported
 * to PhotoAdapterListener by list index. selectPosition and selectFirst set a selection without
 * redrawing, and findSelectedIndex turns the selection into a position.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.esafirm.imagepicker.model.Image
import app.model.Photo
import com.allatix.rentforroms.R
import com.allatix.rentforroms.utils.GlideApp

class PhotoAdapter2(
    private val items: ArrayList<Any>,
    private val context: Context,
    private val listener: PhotoAdapterListener
) : RecyclerView.Adapter<PhotoViewHolder>() {

    /**
     * Set by findSelectedIndex when a Photo is selected, and cleared to 0 when that Photo is
     * removed.
     */
    var selectedPhotoId = 0
    val deletedPhotos = arrayListOf<Photo>()

    private var selectedItem: Any? = null

    /**
     * Looks the item up by equality, so the index passed to the listener is where it sat when it
     * was removed; an item already gone is ignored and nothing is reported.
     */
    private fun removeItem(item: Any) {
        val index = items.indexOf(item)

        if (index != -1) {
            items.removeAt(index)
            notifyItemRemoved(index)
        } else return

        // Removing the selected entry moves the selection to the new first entry and redraws that
        // row; an emptied list clears the selection.
        if (item == selectedItem) {
            if (items.isEmpty()) {
                selectedItem = null
            } else {
                selectedItem = items[0]
                notifyItemChanged(0)
            }
        }

        (item as? Photo)?.let {
            if (selectedPhotoId == it.id) selectedPhotoId = 0
            if (!deletedPhotos.contains(it)) deletedPhotos.add(it)
        }

        listener.onItemRemoved(index)
    }

    /**
     * A selected Photo yields 0 and stores its id in selectedPhotoId; otherwise the result counts
     * only Image and String entries before the match. Example: items [Photo, "a", "b"] with
     * "b" selected gives 1.
     */
    fun findSelectedIndex(): Int {
        return when (selectedItem) {
            is Photo -> {
                selectedPhotoId = (selectedItem as Photo).id
                0
            }

            else -> {
                // Photo entries are skipped in the count. With no match, including when nothing is
                // selected, the total of Image and String entries is returned.
                val itemCount = items.size
                var selectedItemPosition = 0

                if (itemCount > 0) {
                    for (index in 0 until itemCount) {
                        when (items[index]) {
                            is Image, is String -> {
                                if (items[index] == selectedItem) return selectedItemPosition
                                else selectedItemPosition++
                            }
                        }
                    }
                } else return 0

                selectedItemPosition
            }
        }
    }

    /**
     * Reports the old index (-1 if none) as unmarked and the new one as marked, then stores the
     * item; no row is redrawn here.
     */
    private fun selectItem(item: Any) {
        val oldSelectedIndex = items.indexOf(selectedItem)
        listener.onItemSelectionChanged(oldSelectedIndex, false)

        val newSelectedIndex = items.indexOf(item)
        listener.onItemSelectionChanged(newSelectedIndex, true)

        selectedItem = item
    }

    /**
     * An in-range position selects that entry. The default -1 or a position past the end picks the
     * first Photo with isDefault set, and leaves the selection as it was if no Photo has it.
     */
    fun selectPosition(position: Int = -1) {
        if (items.isEmpty()) return
        if (position != -1 && position < items.size) selectedItem = items[position]
        else {
            val itemCount = items.size
            if (itemCount > 0) {
                for (index in 0 until itemCount) {
                    when (val item = items[index]) {
                        is Photo -> if (item.isDefault) {
                            selectedItem = item
                            break
                        }
                    }
                }
            }
        }
    }

    fun selectFirst() {
        if (items.isNotEmpty()) selectedItem = items[0]
    }

    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
        val item = items[position]

        GlideApp.with(context).load(
            when (item) {
                is Photo -> item.imageUrl
                is Image -> item.path
                is String -> item
                else -> ""
            }
        ).placeholder(R.drawable.img_placeholder)
            .thumbnail(0.5f)
            .into(holder.photoView)

        holder.itemView.setOnClickListener { selectItem(item) }

        holder.deleteButton.setOnClickListener { removeItem(item) }

        holder.presentView.visibility = if (item == selectedItem) View.VISIBLE else View.INVISIBLE
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
        return LayoutInflater.from(context).inflate(R.layout.photo_item_view, parent, false)
            .let { PhotoViewHolder(it) }
    }
}
