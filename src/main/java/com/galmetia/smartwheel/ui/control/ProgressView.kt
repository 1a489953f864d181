/*
 * Draws a horizontal progress bar. The part up to the current fraction is painted with the
 * db_progress_bar bitmap, and the rest is painted in a solid track color. init loads the bitmap
 * and shader once, and onMeasure sizes the view from that bitmap. setProgress stores the values
 * and invalidates the view so that onDraw repaints it.
 */
package com.galmetia.smartwheel.ui.control

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import com.galmetia.smartwheel.R

class ProgressView : View {

    private lateinit var bitmap: Bitmap
    private lateinit var shader: BitmapShader
    private lateinit var paint: Paint

    /**
     * Kept exactly as passed, with no clamping here; ProgressDialog caps it before calling
     * setProgress.
     */
    private var progress: Int = 0
    private var maximum: Int = 0

    constructor(context: Context) : super(context) {
        init(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context, attrs, defStyleAttr)
    }

    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {
        bitmap = BitmapFactory.decodeResource(resources, R.drawable.db_progress_bar)
        // With CLAMP, the edge pixels of the bitmap are stretched wherever the fill extends beyond
        // the bitmap's width.
        shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint = Paint()
        paint.shader = shader
        paint.isAntiAlias = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val width = measuredWidth
        // Fill width in pixels: a width of 400 with 30 of 120 gives 100. A maximum of 0 draws no
        // fill, which avoids a division by zero.
        val progress = if (maximum == 0) 0f else width * (this.progress.toFloat() / maximum)

        // draw progress
        paint.shader = shader
        // The shader has to be set again on every draw because the track step clears it. Both
        // rectangles use the bitmap height, not the view height.
        canvas.drawRect(0f, 0f, progress, bitmap.height.toFloat(), paint)

        // draw track
        paint.shader = null
        paint.color = -0xeed0c5
        canvas.drawRect(progress, 0f, width.toFloat(), bitmap.height.toFloat(), paint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The preferred size is the bitmap's own size. EXACTLY uses the spec size, and AT_MOST
        // uses the smaller of the two, so a 300-wide bitmap under a 200 limit gives 200.
        // UNSPECIFIED keeps the bitmap size.
        var widthSize = bitmap.width
        val widthMode = View.MeasureSpec.getMode(widthMeasureSpec)
        val width = View.MeasureSpec.getSize(widthMeasureSpec)

        if (widthMode == View.MeasureSpec.EXACTLY) {
            widthSize = width
        } else if (widthMode == View.MeasureSpec.AT_MOST) {
            widthSize = width.coerceAtMost(widthSize)
        }

        var heightSize = bitmap.height
        val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)

        if (heightMode == View.MeasureSpec.EXACTLY) {
            heightSize = height
        } else if (heightMode == View.MeasureSpec.AT_MOST) {
            heightSize = height.coerceAtMost(heightSize)
        }

        setMeasuredDimension(widthSize, heightSize)
    }

    fun setProgress(progress: Int, max: Int) {
        this.progress = progress
        maximum = max

        // Only a redraw is requested, because the measured size never depends on the progress.
        invalidate()
    }

}
