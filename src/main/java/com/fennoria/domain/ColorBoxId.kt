package com.fennoria.domain

/**
 * カラーラベルの箱のID
 */
data class ColorBoxId(val rawValue: Int) {
    /**
     * Prints the bare number; the preference keys of a box are built from it
     * (e.g. "LabelColorName3").
     */
    override fun toString() = rawValue.toString()
}
