/*
 * Turns an IconWithColor into a square IconDescription drawable. The IconSize overloads convert
 * dip to pixels and pass the result to the pixel overloads. The bounds variant builds the same
 * drawable and then sets its bounds.
 */
package com.fennoria.icon_api

import android.content.Context
import com.fennoria.domain.IconSize
import com.fennoria.domain.IconWithColor
import g3.IconDescription
import jp.quasatro.util.TkUtil

fun IconWithColor.toDrawable(context: Context, iconSizeDip: IconSize = IconSize.DEFAULT_DIP): IconDescription {
    return toDrawable(context, iconSizeDip.toPixel(context))
}

fun IconWithColor.toDrawable(context: Context, iconSizePixel: Int): IconDescription {
    val iconDrawable = IconDescription(context)
    iconDrawable.setIcon(this.icon)
    iconDrawable.setIconColor(this.color.value)
    iconDrawable.intrinsicHeight = iconSizePixel
    iconDrawable.intrinsicWidth = iconSizePixel
    // The padding is a fixed 4 dip, whatever the icon size.
    iconDrawable.setIconPadding(TkUtil.dipToPixel(context, 4))
    return iconDrawable
}

fun IconWithColor.toDrawableWithBounds(context: Context, iconSizeDip: IconSize = IconSize.DEFAULT_DIP): IconDescription {
    return toDrawableWithBounds(context, iconSizeDip.toPixel(context))
}

fun IconWithColor.toDrawableWithBounds(context: Context, iconSizePixel: Int): IconDescription {
    val iconDrawable = toDrawable(context, iconSizePixel)
    // The bounds run from (0,0) to the pixel size, so a 48 px icon gets a 48×48 rectangle.
    iconDrawable.setBounds(0, 0, iconSizePixel, iconSizePixel)
    return iconDrawable
}
