/*
 * Composes two drawables into one badge-style icon. onBoundsChange gives main the full bounds and
 * gives sub a scaled box in a bottom corner. draw paints main and then sub, so sub sits on top.
 * Alpha and colour filter go to both.
 */
package com.fennoria.shared_core.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * The main drawable with the sub drawable laid over it, rate times its size, at the bottom
 * right corner (bottom left when atLeft).
 */
class SubIconDrawable(
    private val main: Drawable,
    private val sub: Drawable,
    private val rate: Float,
    private val atLeft: Boolean,
) : Drawable() {

    override fun getIntrinsicWidth(): Int = main.intrinsicWidth

    override fun getIntrinsicHeight(): Int = main.intrinsicHeight

    override fun onBoundsChange(bounds: android.graphics.Rect) {
        super.onBoundsChange(bounds)
        main.bounds = bounds
        // For 48x48 bounds at 0,0 and rate 0.5, w and h are 24, so sub gets 24,24,48,48, or
        // 0,24,24,48 when atLeft; toInt drops fractions.
        val w = (bounds.width() * rate).toInt()
        val h = (bounds.height() * rate).toInt()
        val left = if (atLeft) bounds.left else bounds.right - w
        sub.setBounds(left, bounds.bottom - h, left + w, bounds.bottom)
    }

    override fun draw(canvas: Canvas) {
        main.draw(canvas)
        sub.draw(canvas)
    }

    override fun setAlpha(alpha: Int) {
        main.alpha = alpha
        sub.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        main.colorFilter = colorFilter
        sub.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
