package com.fennoria.core.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * The placeholder that EmojiImageGetterBase hands to the text before the emoji is loaded. Once
 * loaded, the image goes into drawable (or, when animated, into the animation drawable, which is
 * then drawn instead), so the text that holds this wrapper shows it at its next draw.
 */
class MyDrawableWrapper(var drawable: Drawable?) : Drawable() {

    private var mAnimationDrawable: Drawable? = null

    val animationDrawableAvailable: Boolean
        get() = mAnimationDrawable != null

    /**
     * Takes the wrapper's size, which the text was laid out with.
     */
    fun setAnimationDrawable(animationDrawable: Drawable) {
        animationDrawable.setBounds(0, 0, bounds.width(), bounds.height())
        mAnimationDrawable = animationDrawable
    }

    override fun draw(canvas: Canvas) {
        (mAnimationDrawable ?: drawable)?.draw(canvas)
    }

    override fun setAlpha(alpha: Int) {
        drawable?.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        drawable?.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
