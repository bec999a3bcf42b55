/*
 * Gives a drawable bounds of its intrinsic size, anchored at the origin.
 */
@file:JvmName("DrawableExKt")

package jp.quasatro.util

import android.graphics.drawable.Drawable

fun Drawable.fixBounds() {
    setBounds(0, 0, intrinsicWidth, intrinsicHeight)
}
