/*
 * Common base type that lets one adapter return different holder classes.
 */
package app.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view)
