/*
 * Holds one photo tile's image, the marker shown only on the selected tile, and the delete button
 * that PhotoAdapter2 wires to removal.
 */
package app.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.ViewIds
import com.google.android.material.floatingactionbutton.FloatingActionButton

class PhotoViewHolder(view: View): BaseViewHolder(view) {
    val photoView: ImageView = view.findViewById(ViewIds.ivPhoto)
    val presentView: TextView = view.findViewById(ViewIds.vPresentPhoto)
    val deleteButton: FloatingActionButton = view.findViewById(ViewIds.btnDelete)
}
