/*
 * Shows a list of address strings, one text row each, and reports the index of a tapped row to an
 * optional IndexCallback.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import c.c.a.nav.IndexCallback
import com.allatix.rentforroms.R

class AddressAdapter(
    private var items: ArrayList<String>,
    private val context: Context,
    private val listener: IndexCallback?) :
    RecyclerView.Adapter<AddressViewHolder>() {
    override fun onBindViewHolder(holder: AddressViewHolder, position: Int) {
        holder.addressView.text = items[position]

        // The click passes the position captured when this row was bound. With a null listener, a
        // tap does nothing.
        holder.rootView.setOnClickListener {
            listener?.let { it.onIndexSelected(position) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddressViewHolder {
        val inflater = LayoutInflater.from(context)
        // Inflated with attachToRoot false because RecyclerView adds the row itself.
        val view = inflater.inflate(R.layout.item_address, parent, false)
        return AddressViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
