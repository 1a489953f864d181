package com.galmetia.smartwheel.ui.control

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * Span drawing its text in the given typeface and size (px). A null typeface keeps the paint's.
 */
class CustomTypefaceSpan(private val typeface: Typeface?, private val textSize: Float) : MetricAffectingSpan() {
    override fun updateDrawState(tp: TextPaint) {
        apply(tp)
    }

    override fun updateMeasureState(tp: TextPaint) {
        apply(tp)
    }

    private fun apply(paint: Paint) {
        typeface?.let { paint.typeface = it }
        if (textSize > 0f) {
            paint.textSize = textSize
        }
    }
}
