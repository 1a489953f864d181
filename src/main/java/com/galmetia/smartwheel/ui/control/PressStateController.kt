package com.galmetia.smartwheel.ui.control

import android.view.MotionEvent
import android.view.View
import android.widget.TextView

/**
 * Dims a clickable text view while it is pressed, so a text used as a button shows the touch.
 */
class PressStateController(textView: TextView) : View.OnTouchListener {
    init {
        textView.setOnTouchListener(this)
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (v.isClickable) {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> v.alpha = PRESSED_ALPHA
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.alpha = 1f
            }
        }
        // Not consumed, so the view's own click handling still runs.
        return false
    }

    companion object {
        private const val PRESSED_ALPHA = 0.5f
    }
}
