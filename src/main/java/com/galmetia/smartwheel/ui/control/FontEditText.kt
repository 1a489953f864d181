/*
 * An EditText that splits its text or hint into runs of ASCII and non-ASCII characters and tags
 * each run with a CustomTypefaceSpan. ASCII runs use the US font at the view's current textSize,
 * and other runs use the non-US font at the size read from XML. If FontManager returns null for
 * either font, both methods return without changing anything.
 */
package com.galmetia.smartwheel.ui.control

import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.helper.FontManager

class FontEditText : AppCompatEditText {

    /**
     * Stays 0 when the size attribute is absent.
     */
    private var nonUSFontName: String? = null
    private var nonUSFontSize = 0f

    private var usFontName: String? = null

    /**
     * This constructor does not call init, so the font names stay null and the size stays 0.
     */
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs, defStyle)
    }

    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.FontEditText)

        // Read by position in R.styleable.FontEditText: 0 is the US font, 1 is the non-US font and
        // 2 is the non-US size, so reordering that styleable changes what is read.
        nonUSFontName = a.getString(1)
        nonUSFontSize = a.getDimensionPixelSize(2, 0).toFloat()
        usFontName = a.getString(0)

        a.recycle()
    }


    private fun setHintFont() {
        val usFont = FontManager.getFont(context, usFontName)
        val nonUsFont = FontManager.getFont(context, nonUSFontName)

        if (usFont == null || nonUsFont == null) {
            return
        }

        val builder = SpannableString(getHint().toString())
        val length = builder.length
        var start = 0
        var end = 0
        var lastWesternFont = false

        // Trace for "ab中": at i=2 the class flips, so [0,2) gets the US font, start becomes 2, and
        // the block after the loop spans [2,3) with the non-US font and size.
        for (i in 0 until length) {
            val c = builder[i]
            if (i == 0) {
                lastWesternFont = isAscii(c)
            } else {
                end = i
            }
            val currentWesternFont = isAscii(c)

            if (currentWesternFont != lastWesternFont || 1 == length) {
                val font = if (lastWesternFont) usFont else nonUsFont
                // The right-hand textSize is the view's own property, because the local val is not
                // yet in scope in its own initializer.
                val textSize = if (lastWesternFont) textSize else nonUSFontSize
                builder.setSpan(CustomTypefaceSpan(font, textSize), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                start = i
            }

            lastWesternFont = currentWesternFont
        }

        if (start < length) {
            // The run from start to the end is uniform, so the class of its first character and
            // lastWesternFont agree.
            val font = if (isAscii(builder[start])) usFont else nonUsFont
            val textSize = if (lastWesternFont) textSize else nonUSFontSize
            builder.setSpan(CustomTypefaceSpan(font, textSize), start, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }

        setHint(builder)
    }

    /**
     * Adds spans to the given Editable in place and returns nothing. Existing spans are not
     * removed, so each call adds another set.
     */
    fun setTextFont(s : Editable) {
        val usFont = FontManager.getFont(context, usFontName)
        val nonUsFont = FontManager.getFont(context, nonUSFontName)

        if (usFont == null || nonUsFont == null) {
            return
        }


        val length = s.length
        var start = 0
        var end = 0
        var lastWesternFont = false

        for (i in 0 until length) {
            val c = s.get(i)
            if (i == 0) {
                lastWesternFont = isAscii(c)
            } else {
                end = i
            }

            // With a single character, end becomes 1, so the span below covers that character
            // instead of an empty range.
            if (length == 1){
                end = start + 1
            }


            val currentWesternFont = isAscii(c)


            if (currentWesternFont != lastWesternFont || 1 == length) {
                val font = if (lastWesternFont) usFont else nonUsFont
                val textSize = if (lastWesternFont) textSize else nonUSFontSize
                s.setSpan(CustomTypefaceSpan(font, textSize), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                start = i
            }

            lastWesternFont = currentWesternFont
        }

        if (start < length) {
            val font = if (isAscii(s.get(start))) usFont else nonUsFont
            val textSize = if (lastWesternFont) textSize else nonUSFontSize
            s.setSpan(CustomTypefaceSpan(font, textSize), start, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }

    }

    /**
     * 判斷是否為英文。
     */
    private fun isAscii(c: Char): Boolean {
        // Covers U+0001 to U+007F, so digits, spaces and punctuation use the US font, while U+0000
        // falls to the non-US font.
        return '\u0001' <= c && '\u007f' >= c
    }
}
