/*
 * Callback that UtilityAdapter uses to report a toggled FilterOption.
 */
package app.adapter

import app.model.FilterOption

interface SelectionListener {
    fun onSelectionChanged(item: FilterOption)
}
