/*
 * Image span that draws its drawable so the drawable's bounds bottom sits at the text's baseline
 * plus descent, then lifts it by the shift ratio times that bounds bottom.
 */
package com.fennoria.common.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

import java.lang.ref.WeakReference

class ShiftedImageSpan : ImageSpan {
    /**
     * With the default 0.1, a drawable whose bounds end at 100 is drawn 10 pixels higher.
     */
    private var mShiftYRatio = 0.1f
    private var mDrawableRef: WeakReference<Drawable>? = null

    constructor(d: Drawable) : super(d)
    constructor(d: Drawable, shiftYRatio: Float) : super(d) {
        mShiftYRatio = shiftYRatio
    }

    constructor(d: Drawable, source: String?) : super(d, source!!)
    constructor(d: Drawable, source: String?, shiftYRatio: Float) : super(d, source!!) {
        mShiftYRatio = shiftYRatio
    }

    /**
     * Reuses the weakly held drawable and fetches drawable again only when no reference exists yet
     * or the old one was cleared.
     */
    private val cachedDrawable: Drawable?
        get() {
            var d: Drawable? = null
            val wr = mDrawableRef
            if (wr != null) d = wr.get()
            if (d == null) {
                d = drawable
                mDrawableRef = WeakReference(d)
            }
            return d
        }

    override fun draw(
        canvas: Canvas, text: CharSequence, start: Int, end: Int,
        x: Float, top: Int, y: Int, bottom: Int, paint: Paint
    ) {
        val d = cachedDrawable

        // Saving and restoring keeps the translation from moving anything drawn later on the
        // canvas.
        canvas.save()

        val fm = paint.fontMetricsInt
        // Example: y 50, bounds bottom 40, descent 8, ratio 0.1 gives 50 - 40 + 8 - 4 = 14.
        val transY = y - d!!.bounds.bottom + fm.descent - (d.bounds.bottom * mShiftYRatio).toInt()
        canvas.translate(x, transY.toFloat())
        d.draw(canvas)

        canvas.restore()
    }
}
