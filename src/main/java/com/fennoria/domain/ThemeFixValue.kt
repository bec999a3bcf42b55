/*
 * Holds the fixed colors for one theme: the constructor picks background, tab, action bar and
 * status bar colors per ThemeId, then derives the divider and dialog icon colors from whether the
 * theme is light. Instances are built lazily through the companion's get and cached per ThemeId,
 * so each theme's values are computed at most once per map entry and then shared.
 */
package com.fennoria.domain

import android.graphics.Color

class ThemeFixValue(themeId: ThemeId) {
    /**
     * Assigned in every theme branch before the derived colors at the end of init read it, so
     * those colors follow light versus dark and not the theme itself.
     */
    val isLightTheme: Boolean

    val bgColor: TPColor
    val tabColor: TPColor
    val actionBarColor: TPColor

    // ステータスバーの色
    val statusBarColor: TPColor

    // リストの区切り線の色
    val listDividerColor: TPColor

    // ダイアログ内リスト選択時の右アイコン色
    val mySelectDialogItemRightIconColor: TPColor

    init {
        // Every branch assigns the same five values; a ThemeId with no branch would leave these
        // vals unassigned, which Kotlin rejects at compile time, so a new theme needs a branch
        // here.
        when (themeId) {

            ThemeId.Light -> {
                isLightTheme = true
                bgColor = DEFAULT_BG_COLOR_FOR_WHITE
                tabColor = TPColor(-0xcc4a1b)
                actionBarColor = TPColor(-0x19191a)
                statusBarColor = TPColor(-0xcccccd)
            }
            ThemeId.Dark -> {
                isLightTheme = false
                bgColor = DEFAULT_BG_COLOR_FOR_BLACK
                tabColor = TPColor(-0xcc4a1b)
                actionBarColor = TPColor(-0xcccccd)
                statusBarColor = TPColor(-0xcccccd)
            }
            ThemeId.Paris -> {
                isLightTheme = false
                bgColor = DEFAULT_BG_COLOR_FOR_BLACK
                tabColor = TPColor(-0xe0bb96)
                actionBarColor = TPColor(-0xe0bb96)
                statusBarColor = TPColor(-0xe0bb96)
            }
            ThemeId.Green -> {
                isLightTheme = false
                bgColor = TPColor(-0xd9c7c8)
                tabColor = TPColor(-0xe36f75)
                actionBarColor = TPColor(-0xe36f75)
                statusBarColor = TPColor(-0xe36f75)
            }
            ThemeId.Sakura -> {
                isLightTheme = true
                bgColor = TPColor(-0xf09)
                tabColor = TPColor(-0x1a5f44)
                actionBarColor = TPColor(-0x2b27)
                statusBarColor = TPColor(-0x2b27)
            }
            ThemeId.Char -> {
                isLightTheme = false
                bgColor = TPColor(-0xdfdfe0)
                tabColor = TPColor(-0x88e7e8)
                actionBarColor = TPColor(-0xbbbc)
                statusBarColor = TPColor(-0xbbbc)
            }
            ThemeId.ResearchGreen -> {
                isLightTheme = true
                bgColor = DEFAULT_BG_COLOR_FOR_WHITE
                tabColor = TPColor(0xFF2E7D32.toInt())
                actionBarColor = TPColor(0xFF2E7D32.toInt())
                statusBarColor = TPColor(0xFF1B5E20.toInt())
            }
            ThemeId.CoralPink -> {
                isLightTheme = true
                bgColor = TPColor(0xFFFFF5F3.toInt())
                tabColor = TPColor(0xFFF4756B.toInt())
                actionBarColor = TPColor(0xFFF4756B.toInt())
                statusBarColor = TPColor(0xFFD95B52.toInt())
            }
            ThemeId.CafeLatte -> {
                isLightTheme = true
                bgColor = TPColor(0xFFF6F0E8.toInt())
                tabColor = TPColor(0xFF8D6E63.toInt())
                actionBarColor = TPColor(0xFF8D6E63.toInt())
                statusBarColor = TPColor(0xFF6D4C41.toInt())
            }
            ThemeId.Mammoth -> {
                isLightTheme = false
                bgColor = DEFAULT_BG_COLOR_FOR_BLACK
                tabColor = TPColor(0xFF563ACC.toInt())
                actionBarColor = TPColor(0xFF563ACC.toInt())
                statusBarColor = TPColor(0xFF3F2A99.toInt())
            }

        }
        // Must run after the when because it reads isLightTheme; for example Sakura sets
        // isLightTheme to true, so it gets the 0xCC gray divider even though its background is its
        // own color.
        listDividerColor = if (isLightTheme) {
            TPColor(Color.rgb(0xCC, 0xCC, 0xCC))
        } else {
            TPColor(Color.rgb(0x33, 0x33, 0x33))
        }
        mySelectDialogItemRightIconColor = if (isLightTheme) {
            TPColor.COLOR_BLACK3
        } else {
            TPColor.COLOR_WHITE2
        }
    }

    companion object {
        /**
         * Shared backgrounds: Light and ResearchGreen use the white one, Dark, Paris and Mammoth
         * the black one.
         */
        val DEFAULT_BG_COLOR_FOR_WHITE = TPColor(-0x30304)
        val DEFAULT_BG_COLOR_FOR_BLACK = TPColor(-0xcfcfd0)

        /**
         * Cache keyed by ThemeId; entries are only added, never removed.
         */
        private val themeFixValueMap = HashMap<ThemeId, ThemeFixValue>()

        /**
         * Returns the cached instance if present, otherwise constructs one and stores it before
         * returning, so repeated calls with the same id yield the same object; sharing it is fine
         * because it has only val properties.
         */
        internal fun get(themeId: ThemeId): ThemeFixValue {
            return themeFixValueMap[themeId] ?: ThemeFixValue(themeId).also {
                themeFixValueMap[themeId] = it
            }
        }
    }

}
