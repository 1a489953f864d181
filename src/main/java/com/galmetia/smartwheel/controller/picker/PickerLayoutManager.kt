/*
 * Keeps items in one horizontal row and attaches a LinearSnapHelper once the RecyclerView reaches
 * a window, so flings settle on an item. Each time scrolling goes idle with children laid out, it
 * reports to any set listener the adapter position of the child whose centre is closest to the
 * middle of the padded width.
 */
package com.galmetia.smartwheel.controller.picker

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

/**
 * Horizontal wheel picker: a scroll settles with an item in the middle, and that item's position
 * is reported as selected once scrolling stops.
 */
class PickerLayoutManager(context: Context) : LinearLayoutManager(context, HORIZONTAL, false) {
    private val snapHelper = LinearSnapHelper()
    private var callback: OnItemSelectedListener? = null

    interface OnItemSelectedListener {
        fun onItemSelected(layoutPosition: Int)
    }

    fun setCallback(callback: OnItemSelectedListener?) {
        this.callback = callback
    }

    override fun onAttachedToWindow(view: RecyclerView) {
        super.onAttachedToWindow(view)
        snapHelper.attachToRecyclerView(view)
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        if (state == RecyclerView.SCROLL_STATE_IDLE && childCount > 0) {
            // With width 400 and 20 px padding on each side, center is (20 + 400 - 20) / 2 = 200,
            // so a child spanning 150..250 has distance 0 and wins.
            val center = (paddingLeft + width - paddingRight) / 2
            val selected = (0 until childCount).mapNotNull { getChildAt(it) }.minByOrNull {
                abs((getDecoratedLeft(it) + getDecoratedRight(it)) / 2 - center)
            } ?: return
            callback?.onItemSelected(getPosition(selected))
        }
    }
}
