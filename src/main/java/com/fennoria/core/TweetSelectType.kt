package com.fennoria.core

/**
 * What the multi-select screen (TweetSelectActivity) does with the picked tweets: its result extra
 * ACTION.
 */
enum class TweetSelectType(val rawValue: Int) {
    ACTION_REPLY(1),
    ACTION_FAVORITE(2),
    ACTION_SET_COLOR_LABELS(3);

    companion object {
        fun fromInt(value: Int): TweetSelectType? = values().firstOrNull { it.rawValue == value }
    }
}
