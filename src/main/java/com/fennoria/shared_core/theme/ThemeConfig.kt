package com.fennoria.shared_core.theme

import com.fennoria.domain.ThemeFixValue
import com.fennoria.domain.ThemeId
import com.fennoria.domain.ThemeValue

object ThemeConfig {
    /**
     * Stored under "DarkTheme" when dark mode should use the main theme.
     */
    val DARK_THEME_VALUE_SAME_AS_MAIN_THEME = ThemeValue("SameAsMainTheme")

    /**
     * Every theme, in ThemeId order.
     */
    val PREF_MAIN_THEME_VALUES: List<ThemeValue> = ThemeId.values().map { it.themeValue }

    /**
     * "Same as the main theme" first, then the dark themes.
     */
    val PREF_DARK_THEME_VALUES: List<ThemeValue> = listOf(DARK_THEME_VALUE_SAME_AS_MAIN_THEME) +
        ThemeId.values().filter { !ThemeFixValue.get(it).isLightTheme }.map { it.themeValue }
}
