/*
 * A loading overlay that starts hidden. start() shows it and runs the animation; stop() hides it
 * and stops the animation. While it is visible, it consumes every touch.
 */
package com.galmetia.smartwheel.ui.control

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.RelativeLayout

import com.galmetia.smartwheel.R

class WaitingView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {
    private var loadingAnimation: AnimationDrawable

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_waiting_view, this)

        // The background is set before it is read back, so the cast throws if that drawable is not
        // an AnimationDrawable.
        loadingAnimation = (findViewById<ImageView>(R.id.image_loading).apply {
            setBackgroundResource(R.drawable.loading_view_2600ms)
        }
                .background as AnimationDrawable)

        this.visibility = GONE
    }

    fun start() {
        this.visibility = VISIBLE
        loadingAnimation.start()
    }

    fun stop() {
        this.visibility = GONE
        loadingAnimation.stop()
    }

    /**
     * Returning true consumes every event, so no touch reaches the views behind the overlay while
     * it is shown.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return true
    }
}
