/*
 * Assembles a styled string piece by piece. Each append adds its text to a plain buffer and, when
 * spans are given, records a section that holds them with their range. build copies the text into
 * a SpannableStringBuilder and then lets every recorded section attach its spans, in the order the
 * sections were appended.
 */
package com.galmetia.smartwheel.helper

import android.text.ParcelableSpan
import android.text.SpannableStringBuilder
import android.text.Spanned

import java.util.ArrayList

class SimpleTextSpanBuilder {

    private val mStringBuilder: StringBuilder = StringBuilder()
    private val mSpanSections: ArrayList<SpanSection> = ArrayList()

    /**
     * startIndex and endIndex are absolute positions in the whole built text, not offsets within
     * this piece. If endIndex is not past startIndex, the span covers text.length characters
     * starting at startIndex.
     */
    fun append(text: String, startIndex: Int, endIndex: Int, vararg spans: ParcelableSpan): SimpleTextSpanBuilder {
        if (spans.isNotEmpty()) {
            mSpanSections.add(
                SimpleTextSpanBuilder.SpanSection(
                    text,
                    startIndex,
                    endIndex,
                    *spans
                )
            )
        }
        mStringBuilder.append(text)
        return this
    }

    /**
     * The span starts at the buffer length before this text is added, so it covers exactly this
     * piece. For example, after "Hi " (length 3), appending "you" gives a span from 3 to 6.
     */
    fun append(text: String, vararg spans: ParcelableSpan): SimpleTextSpanBuilder {
        if (spans.isNotEmpty()) {
            mSpanSections.add(
                SimpleTextSpanBuilder.SpanSection(
                    text,
                    mStringBuilder.length,
                    *spans
                )
            )
        }
        mStringBuilder.append(text)
        return this
    }

    fun build(): SpannableStringBuilder {
        val spanStringBuilder = SpannableStringBuilder(mStringBuilder.toString())
        for (spanSection in mSpanSections) {
            spanSection.apply(spanStringBuilder)
        }
        return spanStringBuilder
    }

    override fun toString(): String {
        return mStringBuilder.toString()
    }

    private class SpanSection {
        private val mSpans: Array<out ParcelableSpan>
        private val mText: String
        private val mStartIndex: Int
        private var mEndIndex: Int = 0

        constructor(text: String, startIndex: Int, vararg spans: ParcelableSpan) {
            mSpans = spans
            mText = text
            mStartIndex = startIndex
        }

        constructor(text: String, startIndex: Int, endIndex: Int, vararg spans: ParcelableSpan) {
            mSpans = spans
            mText = text
            mStartIndex = startIndex
            mEndIndex = endIndex
        }

        fun apply(spanStringBuilder: SpannableStringBuilder?) {
            if (spanStringBuilder == null)
                return

            for (span in mSpans) {
                if (mEndIndex <= mStartIndex) {
                    // INCLUSIVE_EXCLUSIVE makes text inserted at the start join the span, while
                    // text inserted at the end stays outside it.
                    spanStringBuilder.setSpan(span, mStartIndex, mStartIndex + mText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                } else {
                    spanStringBuilder.setSpan(span, mStartIndex, mEndIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }
        }
    }
}
