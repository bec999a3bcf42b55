/*
 * Maps tap-menu shortcut buttons to integer codes and back, with toString giving the code.
 */
package com.fennoria.domain

// タップメニューに表示するボタン
enum class TapMenuShortcutButtonAction(val rawValue: Int) {
    NONE(0),
    REPLY(1),
    RETWEET(2),
    FAVORITE(3),
    CONVERSATION(4),
    OPEN_BROWSER(5),
    TWICCA_PLUGIN(6),
    COPY(7),
    SHARE_TWEET(8),
    TRANSLATE(9),
    SEARCH_AROUND_TWEETS(10),
    OPEN_OFFICIAL_TWITTER_APP(11),
    BOOKMARK(12),
    EMOJI_REACTION(13),

    BLANK(100),
    QUOTE(101),

    INVALID(-1)
    ;
    override fun toString(): String {
        return rawValue.toString()
    }

    companion object {
        fun fromInt(i: Int): TapMenuShortcutButtonAction {
            // Unknown codes, like 14 through 99, fall back to NONE; BLANK and QUOTE need exactly
            // 100 and 101.
            return values().firstOrNull { it.rawValue == i } ?: NONE
        }
    }
}
