/*
 * Replaces a text range with a pill-shaped label. getSize reserves the text width plus padding on
 * both sides. draw fills a rounded rectangle of that same width, then draws the text inset by the
 * padding.
 */
package com.fennoria.shared_core.ui

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.style.ReplacementSpan
import android.util.TypedValue

/**
 * Draws its text in textColor on a rounded rectangle of backgroundColor. rounding (the corner
 * radius) and padding (added left and right of the text) are in dip.
 */
class RoundedBackgroundSpan(
    resources: Resources,
    private val textColor: Int,
    private val backgroundColor: Int,
    rounding: Float,
    padding: Float,
) : ReplacementSpan() {
    /**
     * Converted once, when the span is built; at density 2, a rounding of 4 becomes 8 px.
     */
    private val radiusPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rounding, resources.displayMetrics)
    private val paddingPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, resources.displayMetrics)

    /**
     * fm is left untouched, so the line height stays that of the surrounding text.
     */
    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        return (paint.measureText(text, start, end) + paddingPx * 2).toInt()
    }

    override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        val width = paint.measureText(text, start, end) + paddingPx * 2
        // The paint is shared with the rest of the line, so its colour is put back after drawing.
        val originalColor = paint.color
        paint.color = backgroundColor
        canvas.drawRoundRect(RectF(x, top.toFloat(), x + width, bottom.toFloat()), radiusPx, radiusPx, paint)
        paint.color = textColor
        canvas.drawText(text, start, end, x + paddingPx, y.toFloat(), paint)
        paint.color = originalColor
    }
}
