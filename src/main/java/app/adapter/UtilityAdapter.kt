/*
 * Shows FilterOption items as icon and title tiles that toggle on tap. A tap flips the option's
 * selected flag in place and rebinds that row so its colors follow the flag. It then reports the
 * option to the SelectionListener.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.model.FilterOption
import com.allatix.rentforroms.R

class UtilityAdapter(
    private var items: ArrayList<FilterOption>,
    private val context: Context,
    private val listener: SelectionListener?) :
    RecyclerView.Adapter<UtilityViewHolder>() {
    private var clickable = true

    /**
     * Does nothing when no listener is set, so without one a tap changes neither the option nor
     * its row.
     */
    private fun toggleSelection(position: Int) {
        listener?.let {
            val item = items[position]
            item.selected = !item.selected
            notifyItemChanged(position)
            listener?.let { it.onSelectionChanged(item) }
        }
    }

    /**
     * Refills the list given at construction with values and redraws every row.
     */
    fun replaceItems(values: ArrayList<FilterOption>) {
        items.clear()
        items.addAll(values)
        notifyDataSetChanged()
    }

    /**
     * Read only in onBindViewHolder, so it affects only rows bound after the call.
     */
    fun setClickable(value: Boolean) {
        clickable = value
    }

    override fun onBindViewHolder(holder: UtilityViewHolder, position: Int) {
        val item = items[position]
        holder.titleView.text = item.title
        holder.iconView.setImageResource(item.iconRes)
        if (clickable) {
            holder.itemView.setOnClickListener {
                // Toggles the position captured when this row was bound.
                toggleSelection(position)
            }
        }
        // Selected options use the main color for both text and icon tint; unselected ones use
        // main_grey_utility.
        holder.titleView.setTextColor(
            if (item.selected)
                ContextCompat.getColor(context, R.color.main)
            else
                ContextCompat.getColor(context, R.color.main_grey_utility))
        holder.iconView.setColorFilter(
            if (item.selected)
                ContextCompat.getColor(context, R.color.main)
            else
                ContextCompat.getColor(context, R.color.main_grey_utility))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UtilityViewHolder {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.utility_item_view, parent, false)
        return UtilityViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
