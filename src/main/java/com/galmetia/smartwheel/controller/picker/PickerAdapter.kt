/*
 * Adapts a list of strings into rows for a picker, inflating a small or big row layout depending
 * on isSmall. Any row click is passed to the optional callback with the clicked view, not its
 * position. One position can be marked to be drawn dark on its next bind, and every other row is
 * drawn grey. The context for colours is captured when a holder is created and is only read while
 * binding.
 */
package com.galmetia.smartwheel.controller.picker

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galmetia.smartwheel.R

class PickerAdapter @JvmOverloads constructor(private val isSmall: Boolean = false) :
    RecyclerView.Adapter<PickerItemViewHolder>() {
    val data: ArrayList<String> = ArrayList<String>()
    private var selectedPosition = -1

    /**
     * Copies the items into the adapter's own list, so later changes to the caller's list are not
     * shown until setData is called again.
     */
    fun setData(data: ArrayList<String>) {
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    interface Callback {
        fun onItemClicked(view: View)
    }

    var callback: Callback? = null
    /**
     * One listener object is shared by all rows, so it carries no position and the callback has to
     * work that out from the view.
     */
    private val clickListener = View.OnClickListener { v ->
        if (callback != null) {
            callback!!.onItemClicked(v)
        }
    }

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        // Rebinds every row so the marked position picks up the dark colour.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: PickerItemViewHolder, position: Int) {
        holder.tvItem.text = data[position]
        if (selectedPosition == position) {
            holder.tvItem.setTextColor(ContextCompat.getColor(ctx!!, R.color.light_black))
            // The highlight is applied to a single bind only
            selectedPosition = -1
        } else {
            holder.tvItem.setTextColor(ContextCompat.getColor(ctx!!, R.color.grey_text))
        }
    }

    /**
     * Assigned in onCreateViewHolder; the `!!` in onBindViewHolder relies on a holder being
     * created before any bind.
     */
    private var ctx: Context? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PickerItemViewHolder {
        val itemView: View
        ctx = parent.context
        if (isSmall) {
            itemView = LayoutInflater.from(parent.context).inflate(R.layout.number_picker_small_item, parent, false)
        } else {
            itemView = LayoutInflater.from(parent.context).inflate(R.layout.number_picker_big_item, parent, false)
        }
        itemView.setOnClickListener(clickListener)
        return PickerItemViewHolder(itemView)
    }
}
