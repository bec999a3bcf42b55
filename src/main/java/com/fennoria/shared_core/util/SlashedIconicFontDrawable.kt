/*
 * Draws the inherited icon, then strokes a diagonal slash over it whose color follows the icon
 * color.
 */
package com.fennoria.shared_core.util

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint

class SlashedIconicFontDrawable(context: Context) : g3.IconDescription(context) {
    val paint: Paint

    var ratio: Float

    init {
        paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 6.0f
        }
        ratio = 0.85F
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        // With ratio 0.85 and a 100x100 bounds, the slash runs from (85,15) to (15,85).
        val w = bounds.width().toFloat()
        val h = bounds.height().toFloat()
        // Diagonal slash across the icon, inset by the ratio
        canvas.drawLine(w * ratio, h * (1 - ratio), w * (1 - ratio), h * ratio, paint)
    }

    /**
     * The paint color is set before the superclass call, so the slash matches the new icon color.
     */
    override fun setIconColor(color: Int) {
        paint.color = color
        super.setIconColor(color)
    }
}
