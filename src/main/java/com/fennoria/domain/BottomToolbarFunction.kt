/*
 * Lists the actions a bottom toolbar button can perform, each tied to the integer stored in
 * preferences.
 */
package com.fennoria.domain

enum class BottomToolbarFunction(val rawValue: Int) {
    NEWTWEET(1),
    SEARCH(2),
    HOME(3),

    REPLY(4),
    RELOAD(5),
    LISTS(7),
    SCROLL_TO_TOP(8),
    SCROLL_TO_BOTTOM(9),

    IMAGE_ONLY(10),
    TREND(11),
    DM(12),

    JUMP_TO_TAB1(13),
    JUMP_TO_TAB2(14),
    JUMP_TO_TAB3(15),

    MST_NOTIFICATION(16),
    NONE(6);


    companion object {
        fun fromInt(value: Int): BottomToolbarFunction {
            // Any stored number with no matching entry, such as 0, maps to NONE.
            return values().find { it.rawValue == value } ?: NONE
        }
    }

    override fun toString(): String {
        return rawValue.toString()
    }
}
