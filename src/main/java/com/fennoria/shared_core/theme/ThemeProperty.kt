/*
 * Maps each ThemeId to the title that the theme menu shows, and builds a new ThemeProperty on
 * every get call.
 */
package com.fennoria.shared_core.theme

import com.fennoria.domain.ThemeId

/**
 * What the theme menu shows for a theme.
 */
class ThemeProperty(val title: String) {
    companion object {
        fun get(themeId: ThemeId): ThemeProperty {
            // The when has no else branch, so adding a ThemeId value stops compilation until a
            // title is added here.
            val title = when (themeId) {
                ThemeId.Light -> "Light"
                ThemeId.Dark -> "Dark"
                ThemeId.Paris -> "Paris"
                ThemeId.Green -> "Green"
                ThemeId.Sakura -> "Sakura"
                ThemeId.Char -> "Char"
                ThemeId.ResearchGreen -> "Research Green"
                ThemeId.CoralPink -> "Coral Pink"
                ThemeId.CafeLatte -> "Cafe Latte"
                ThemeId.Mammoth -> "Mammoth"
            }
            return ThemeProperty(title)
        }
    }
}
