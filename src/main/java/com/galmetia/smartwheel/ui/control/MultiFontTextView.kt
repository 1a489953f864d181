/*
 * Shows text in two fonts: one for chars from U+0001 to U+007F and one for every other char. It
 * splits the text into runs of chars of the same class and puts a CustomTypefaceSpan with that
 * class's typeface and size on each run. init reads the font names and the non-US size from XML,
 * sets the base typeface and styles the current text again. After that, every setText goes through
 * setFont, so the spans are rebuilt from the stored names and sizes each time.
 */
package com.galmetia.smartwheel.ui.control

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.helper.FontManager

class MultiFontTextView : AppCompatTextView {
    /*****************************
     * Attributes
     */
    private var mUSFontName: String? = null                    //  美文字型名稱
    private var mNonUSFontName: String? = null                 //  非美文字型名稱
    private var nonUsTextSize: Float = 0f                      //  非美文字的字體大小
    private var mPressStateController: PressStateController? = null //  按鈕控制變色器

    private var mInit: Boolean = false

    /*****************************
     * Constructer
     */

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs)
    }

    @TargetApi(21)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr) {
        init(context, attrs)
    }

    /*****************************
     * Methods
     */

    //  解析屬性
    private fun init(context: Context, attrs: AttributeSet?) {
        includeFontPadding = false
        //  Assign View Modifiers
        mPressStateController = PressStateController(this)

        //  Parse Attribute
        val a = context.obtainStyledAttributes(attrs, R.styleable.MultiFontTextView)
        // Styleable indices 0, 2 and 3 are read; a missing size gives 0.
        mUSFontName = a.getString(0)
        mNonUSFontName = a.getString(2)
        nonUsTextSize = a.getDimensionPixelSize(3, 0).toFloat()
        a.recycle()

        //  依據 XML 內容進行更新
        if (null != mNonUSFontName && mNonUSFontName!!.length == 0) {
            mNonUSFontName = mUSFontName
        }
        // With no non-US size given, both classes use the view's current text size.
        if (nonUsTextSize == 0f) {
            nonUsTextSize = textSize
        }
        if (null != mUSFontName && mUSFontName!!.isNotEmpty()) {
            typeface = FontManager.getFont(context, mUSFontName)
        }

        mInit = true
        val usFont = FontManager.getFont(context, mUSFontName)
        val nonUsFont = FontManager.getFont(context, mNonUSFontName)
        //  更新字型
        if (null != usFont && null != nonUsFont) {
            // This runs only if both fonts resolve. The assignment goes through the overridden
            // setText, so setFont runs on the text again there.
            text = setFont(text, usFont, textSize, nonUsFont, nonUsTextSize)
        }
    }

    /**
     * Used by setText. It looks up both fonts by name on every call and uses the current textSize
     * for US runs.
     */
    private fun setFont(text: CharSequence?): CharSequence {
        val usFont = FontManager.getFont(context, mUSFontName)
        val nonUsFont = FontManager.getFont(context, mNonUSFontName)
        return setFont(text, usFont, textSize, nonUsFont, nonUsTextSize)
    }

    override fun setText(text: CharSequence?, type: TextView.BufferType) {
        //  比較前後的 Text 是否有更動過
        val isChanged = !TextUtils.equals(text, this.text)
        super.setText(setFont(text), type)
        //  若有更新變動再 Request
        if (isChanged) {
            requestLayout()
        }
    }

    private fun setFont(inputText: CharSequence?, usTypeFace: Typeface?, usTextSize: Float, nonUsTypeFace: Typeface?, nonUsTextSize: Float): CharSequence {
        // Null becomes empty, and empty input returns a SpannableString with no spans added.
        val text = inputText ?: ""
        when (text) {
            is SpannableStringBuilder -> {
                return setFont(text, usTypeFace, usTextSize, nonUsTypeFace, nonUsTextSize)
            }
            else -> {
                val span: SpannableString
                // An existing SpannableString is styled in place and keeps its spans; any other
                // text is copied into a new one.
                if (text is SpannableString) {
                    span = text
                } else {
                    span = SpannableString(text.toString())
                }
                val len = span.length
                var startIndex = 0
                var subTextAscii = false
                var lastSubTextAscii = false
                for (i in 0 until len) {
                    subTextAscii = isAscii(span[i])
                    if (0 == i) {
                        lastSubTextAscii = isAscii(span[i])
                    }
                    // A run is closed when the class flips. For "ab中文", at i=2 the range [0,2)
                    // gets the US face and size, and startIndex moves to 2. For one-char text, the
                    // 1 == len test fires at i=0 on [0,0).
                    if (subTextAscii != lastSubTextAscii || 1 == len) {
                        //  Assign Span value.
                        val newTypeFace = if (lastSubTextAscii) usTypeFace else nonUsTypeFace
                        val newTextSize = if (lastSubTextAscii) usTextSize else nonUsTextSize
                        span.setSpan(CustomTypefaceSpan(newTypeFace, newTextSize), startIndex, i, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        startIndex = i
                    }
                    lastSubTextAscii = subTextAscii
                }

                // The last run never meets a flip, so it is spanned here, e.g. [2,4) with the
                // non-US face. The run's first char and subTextAscii, which holds the last char's
                // class, agree because a run holds one class.
                if (startIndex < len) {
                    val newTypeFace = if (isAscii(span[startIndex])) usTypeFace else nonUsTypeFace
                    val newTextSize = if (subTextAscii) usTextSize else nonUsTextSize
                    span.setSpan(CustomTypefaceSpan(newTypeFace, newTextSize), startIndex, len, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
                return span
            }
        }
    }

    /**
     * Same run-splitting as above, but the caller's builder itself gets the spans and is returned.
     */
    private fun setFont(inputText: SpannableStringBuilder?, usTypeFace: Typeface?, usTextSize: Float, nonUsTypeFace: Typeface?, nonUsTextSize: Float): CharSequence {
        val text = inputText ?: SpannableStringBuilder()
        val len = text.length
        var startIndex = 0
        var subTextAscii = false
        var lastSubTextAscii = false
        for (i in 0 until len) {
            subTextAscii = isAscii(text[i])
            if (0 == i) {
                lastSubTextAscii = isAscii(text[i])
            }
            if (subTextAscii != lastSubTextAscii || 1 == len) {
                //  Assign Span value.
                val newTypeFace = if (lastSubTextAscii) usTypeFace else nonUsTypeFace
                val newTextSize = if (lastSubTextAscii) usTextSize else nonUsTextSize
                text.setSpan(CustomTypefaceSpan(newTypeFace, newTextSize), startIndex, i, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                startIndex = i
            }
            lastSubTextAscii = subTextAscii
        }

        if (startIndex < len) {
            val newTypeFace = if (isAscii(text[startIndex])) usTypeFace else nonUsTypeFace
            val newTextSize = if (subTextAscii) usTextSize else nonUsTextSize
            text.setSpan(CustomTypefaceSpan(newTypeFace, newTextSize), startIndex, len, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        return text
    }

    //  判斷單一字母是否為美文
    private fun isAscii(c: Char): Boolean {
        // NUL and everything above U+007F count as non-US, including accented letters, CJK and
        // each half of a surrogate pair.
        return '\u0001' <= c && '\u007f' >= c
    }
}
