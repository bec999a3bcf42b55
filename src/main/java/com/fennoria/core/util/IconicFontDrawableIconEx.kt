package com.fennoria.core.util

import android.content.Context
import com.fennoria.common.ui.ShiftedImageSpan
import com.fennoria.domain.TPColor
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.shared_core.util.SpannableRange
import g3.IconDescription
import g3.IconDrawableSource
import jp.quasatro.util.TkUtil

/**
 * Draws the glyph over this range (usually one space) at sizeSp, shifted down by vShift of its
 * height. The emoji helper is taken for callers that draw icons next to emoji; a glyph needs none.
 */
@Suppress("UNUSED_PARAMETER")
fun SpannableRange.iconicFontDrawableIcon(
    context: Context,
    icon: IconDrawableSource,
    color: TPColor,
    sizeSp: Float,
    emojiHelper: EmojiHelper,
    vShift: Float = 0f,
): SpannableRange {
    val size = TkUtil.spToPixel(context, sizeSp).toInt()
    val drawable = IconDescription(context)
    drawable.icon = icon
    drawable.iconColor = color.value
    drawable.intrinsicWidth = size
    drawable.intrinsicHeight = size
    drawable.setBounds(0, 0, size, size)
    return apply(ShiftedImageSpan(drawable, vShift))
}
