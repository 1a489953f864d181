/*
 * Draws a red filled circle sized by the view's shorter side. While the view is shown, a repeating
 * animator scales the circle between full and 70% size. Visibility changes start or stop that
 * animator, and detaching from the window stops it and puts the scale back to 1.
 */
package com.galmetia.smartwheel.ui.control

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Red dot beating like a pulse while the view is shown; stopPulse() stops the beat.
 */
class HeartRatePulseView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }

    // Made on the first start: the view's constructor may already report a visibility change.
    private var pulse: ObjectAnimator? = null

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The radius is half the shorter side, so a 60×40 view gets a centred circle 40 px across.
        canvas.drawCircle(width / 2f, height / 2f, minOf(width, height) / 2f, paint)
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (isShown) startPulse() else stopPulse()
    }

    override fun onDetachedFromWindow() {
        stopPulse()
        super.onDetachedFromWindow()
    }

    private fun startPulse() {
        // The animator is built once and reused. Each 400 ms pass shrinks the dot to 0.7, and
        // REVERSE grows it back, so one full beat takes 800 ms.
        val animator = pulse ?: ObjectAnimator.ofPropertyValuesHolder(
                this,
                PropertyValuesHolder.ofFloat(SCALE_X, 1f, 0.7f),
                PropertyValuesHolder.ofFloat(SCALE_Y, 1f, 0.7f)
        ).apply {
            duration = 400
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            pulse = this
        }
        // An animator that is already running is not restarted, so repeated visibility callbacks
        // don't make the beat jump.
        if (!animator.isStarted) {
            animator.start()
        }
    }

    fun stopPulse() {
        pulse?.cancel()
        // cancel() leaves the scale wherever it stopped, so the scale is reset here to bring the
        // dot back to full size.
        scaleX = 1f
        scaleY = 1f
    }
}
