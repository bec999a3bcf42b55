/*
 * Equality compares rawValue, and toString returns it unchanged.
 */
package com.fennoria.domain

data class ThemeValue(val rawValue: String) {
    override fun toString(): String {
        return rawValue
    }
}
