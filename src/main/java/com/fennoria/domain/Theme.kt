/*
 * Holds one theme's mutable display colors as TPColor values with overridable defaults, plus an id
 * that changes only through setIdByThemeValue. Subclasses must supply isLightTheme and
 * defaultBackgroundColor, and the companion keeps one shared current theme for the whole app.
 */
package com.fennoria.domain

import android.graphics.Color

abstract class Theme {
    /**
     * Unknown theme values leave this as Light, because ThemeId.fromThemeValue falls back to Light
     * rather than throwing.
     */
    var id = ThemeId.Light
        private set

    var titleTextColor = TPColor(Color.BLACK)
    var dateTextColor = TPColor(Color.GRAY)
    var readTextColor = TPColor(Color.GRAY)
    var bodyTextColor = TPColor(Color.BLACK)

    var mentionTextColor = TPColor.COLOR_GREEN
    var mytweetTextColor = TPColor.COLOR_GREEN

    var bgColor = TPColor(Color.rgb(10, 12, 13))
    var bgMentionColor = TPColor(Color.rgb(10, 12, 13))
    var bgRtColor = TPColor(Color.rgb(10, 12, 13))
    var listDividerColor = TPColor(Color.LTGRAY)
    var customBg = false
    var urlColor = TPColor(Color.rgb(36, 119, 179))

    var statusBarColor = TPColor(0xFF33B5E5.toInt())
    var actionBarColor = TPColor(0xFF33B5E5.toInt())
    var tabColor = TPColor(0xFF33B5E5.toInt())

    var mySelectDialogItemRightIconColor = TPColor.COLOR_BLACK2

    /**
     * Written in hex, this is -16.
     */
    var bgGradDiffLevel = -0x10

    fun setIdByThemeValue(themeValue: ThemeValue) {
        id = ThemeId.fromThemeValue(themeValue)
    }

    abstract val isLightTheme: Boolean
    abstract val defaultBackgroundColor: TPColor

    companion object {
        /**
         * Must be assigned before its first read, or Kotlin throws
         * UninitializedPropertyAccessException.
         */
        lateinit var currentTheme: Theme

        val BG_COLOR_FOR_SELECTION: TPColor = TPColor(0xFF83D1ED.toInt())
    }
}
