/*
 * Extensions that append text to a SpannableStringBuilder and style a range of it with pixel size,
 * relative size, color or superscript spans, where appendWith reports the appended range as a
 * SpannableRange. The setters taking only start cover start up to the builder's current end, so
 * they must be called right after appending the text to style. Every span uses
 * SPAN_EXCLUSIVE_EXCLUSIVE, so text appended later does not take on the style.
 */
package com.fennoria.shared_core.util

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan

import com.fennoria.domain.TPColor
import com.fennoria.shared_core.SuperscriptSpanAdjuster

import jp.quasatro.util.TkUtil

/**
 * SpannableStringBuilderを連結し、その範囲(SpannableRange)を返す
 */
fun SpannableStringBuilder.appendWith(text: CharSequence): SpannableRange {
    // Length is read before appending so the range covers exactly the new text, e.g. a 5-char
    // builder plus "abc" gives 5 to 8.
    val start = length
    append(text)
    return SpannableRange(this, start, length)
}

/**
 * Plain-function form of appendWith.
 */
@JvmName("appendWithOf")
fun appendWith(ssb: SpannableStringBuilder, text: CharSequence): SpannableRange = ssb.appendWith(text)

fun SpannableStringBuilder.setAbsoluteSizeSpan(context: Context, sp: Float, start : Int) {

    // The sp value is converted to pixels and truncated toward zero, since AbsoluteSizeSpan is
    // given an int pixel size here.
    val sizePx = TkUtil.spToPixel(context, sp).toInt()

    setSpan(AbsoluteSizeSpan(sizePx), start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}

fun SpannableStringBuilder.setForegroundColorSpan(color : TPColor, start : Int, end : Int = length) {
    setSpan(ForegroundColorSpan(color.value), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}

fun SpannableStringBuilder.setRelativeSizeSpan(size: Float, start : Int, end : Int = length) {
    setSpan(RelativeSizeSpan(size), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}

fun SpannableStringBuilder.setSuperscriptSpanAdjuster(shift: Double, start : Int) {
    setSpan(SuperscriptSpanAdjuster(shift), start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}
