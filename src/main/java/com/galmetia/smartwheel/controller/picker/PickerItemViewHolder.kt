/*
 * Each inflated row layout must contain a TextView with id tv_item; otherwise this non-null field
 * fails during construction.
 */
package com.galmetia.smartwheel.controller.picker

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galmetia.smartwheel.R

class PickerItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val tvItem: TextView = itemView.findViewById(R.id.tv_item)
}
