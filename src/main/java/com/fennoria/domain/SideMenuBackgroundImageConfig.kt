/*
 * Maps stored integer codes to side-menu background modes: fromInt(-1) gives INVISIBLE, while an
 * unknown code such as 2 throws IllegalStateException.
 */
package com.fennoria.domain

enum class SideMenuBackgroundImageConfig(val rawValue: Int) {
    SHOW_BACKGROUND_OF_PROFILE(0),
    SHOW_BELOW_PROFILE(1),
    INVISIBLE(-1); // 非表示

    companion object {
        fun fromInt(value: Int): SideMenuBackgroundImageConfig {
            return values().find { it.rawValue == value } ?: error("invalid data $value")
        }
    }

    /**
     * Prints the code rather than the entry name, so fromInt(toString().toInt()) returns the same
     * entry.
     */
    override fun toString(): String {
        return rawValue.toString()
    }
}
