/*
 * Pairs an icon source with a tint color; withColor and defaultColor return new copies and leave
 * this one unchanged.
 */
package com.fennoria.domain

import g3.IconDrawableSource

data class IconWithColor(
    val icon: IconDrawableSource,
    val color: TPColor = TPColor.ICON_DEFAULT_COLOR
) {
    fun withColor(newColor: TPColor): IconWithColor {
        return IconWithColor(icon, newColor)
    }

    fun defaultColor(): IconWithColor {
        return withColor(TPColor.ICON_DEFAULT_COLOR)
    }
}
