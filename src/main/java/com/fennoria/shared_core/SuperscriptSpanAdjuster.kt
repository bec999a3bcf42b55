/*
 * Shifts the baseline by a fraction of the font ascent, during both measuring and drawing.
 */
package com.fennoria.shared_core

import android.text.TextPaint
import android.text.style.MetricAffectingSpan

class SuperscriptSpanAdjuster(private val ratio: Double) : MetricAffectingSpan() {

    override fun updateDrawState(paint: TextPaint) {
        // With ascent -20 and ratio 0.5, the shift grows by -10, raising the text.
        paint.baselineShift += (paint.ascent() * ratio).toInt()
    }

    override fun updateMeasureState(paint: TextPaint) {
        paint.baselineShift += (paint.ascent() * ratio).toInt()
    }
}
