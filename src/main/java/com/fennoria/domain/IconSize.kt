/*
 * Wraps an icon size in density-independent pixels, 32 by default, and converts it to pixels for a
 * given context.
 */
package com.fennoria.domain

import android.content.Context

import jp.quasatro.util.TkUtil

// DPサイズで指定
data class IconSize(
    val value: Int
) {
    companion object {
        private const val DEFAULT_DIP_VALUE = 32
        val DEFAULT_DIP = IconSize(DEFAULT_DIP_VALUE)
    }

    fun toPixel(context: Context): Int {
        return TkUtil.dipToPixel(context, value)
    }

    override fun toString(): String {
        return value.toString()
    }
}
