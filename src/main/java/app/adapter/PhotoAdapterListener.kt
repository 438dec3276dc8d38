/*
 * Callbacks through which PhotoAdapter2 reports removals and selection changes by list index.
 */
package app.adapter

interface PhotoAdapterListener {
    fun onItemRemoved(index: Int)

    fun onItemSelectionChanged(index: Int, marked: Boolean)
}
