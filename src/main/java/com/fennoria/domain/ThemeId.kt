/*
 * Pairs each theme with an integer id and a ThemeValue key, and offers lookups by either one that
 * treat unknown input differently.
 */
package com.fennoria.domain

enum class ThemeId(val rawId: Int, val themeValue: ThemeValue) {
    Light(
        android.R.style.Theme_Light,
        ThemeValue("Light")
    ),
    Dark(
        android.R.style.Theme_Black,
        ThemeValue("Black")
    ),
    Paris(100, ThemeValue("Paris")),
    Green(110, ThemeValue("Green")),
    Sakura(200, ThemeValue("Sakura")),
    Char(120, ThemeValue("Char")),
    ResearchGreen(300, ThemeValue("ResearchGreen")),
    CoralPink(301, ThemeValue("CoralPink")),
    CafeLatte(302, ThemeValue("CafeLatte")),
    Mammoth(303, ThemeValue("Mammoth"));

    /**
     * Returns the number, so Dark prints as the platform style id, not as "Dark".
     */
    override fun toString(): String {
        return "$rawId"
    }

    companion object {
        /**
         * Throws IllegalStateException when no entry has this id.
         */
        fun fromInt(intVal: Int): ThemeId {
            return values().find { it.rawId == intVal }
                ?: throw IllegalStateException()
        }

        /**
         * Compares by exact, case-sensitive string, so ThemeValue("Black") gives Dark but
         * ThemeValue("black") falls back to Light.
         */
        fun fromThemeValue(themeValue: ThemeValue): ThemeId {
            return values().find { it.themeValue == themeValue }
                ?: Light
        }
    }
}
