package com.fennoria.core.ui

import android.app.Activity
import android.util.TypedValue

object EmojiImageGetterUtil {
    /**
     * The size an emoji is drawn at in text: the height of the text (fontSize in sp) times the
     * zoom rate, square, and no wider than maxWidth when that is set. Twitter emoji are a little
     * smaller than the servers' custom emoji, which have room around the picture.
     */
    @Suppress("UNUSED_PARAMETER")
    fun resolveImageSize(
        activity: Activity,
        fontSize: Float,
        isTwitter: Boolean,
        imageUrl: String,
        zoomRate: Float,
        maxWidth: Int
    ): Pair<Float, Float> {
        val textHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize, activity.resources.displayMetrics)
        val size = textHeight * zoomRate * (if (isTwitter) 1.0f else 1.2f)
        val width = if (maxWidth > 0) size.coerceAtMost(maxWidth.toFloat()) else size
        return Pair(width, width)
    }
}
