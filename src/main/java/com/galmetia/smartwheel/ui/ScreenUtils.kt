/*
 * Helpers that read the context's display metrics to give the screen width in pixels and convert
 * dp to pixels.
 */
package com.galmetia.smartwheel.ui

import android.content.Context
import android.util.TypedValue

object ScreenUtils {
    @JvmStatic
    fun getScreenWidth(context: Context): Int {
        return context.resources.displayMetrics.widthPixels
    }

    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int {
        // The result is truncated toward zero: 10 dp at density 2.625 gives 26.25, so 26 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()
    }
}
