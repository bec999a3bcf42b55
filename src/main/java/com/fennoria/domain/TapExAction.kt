/*
 * Maps tap-menu action kinds to stored integer codes and back.
 */
package com.fennoria.domain

// 拡張タップメニューのアクション種別
enum class TapExAction(val rawValue: Int) {
    NONE(0),
    REPLY(1),
    RETWEET(2),
    UNOFFICIAL_RT(3),
    CREATE_FAVORITE(4),
    SHOW_PROFILE(5),
    SET_COLOR_LABEL(6),
    SHOW_TIMELINE(7),
    SHARE_TWEET(8),
    SHOW_CONVERSATION(9),
    COPY(11),
    TRANSLATE(12),
    SEARCH_AROUND_TWEETS(13),
    OPEN_OFFICIAL_TWITTER_APP(14),
    ADD_EMOJI_REACTION(15),
    ADD_BOOKMARK(16),
    INVALID(-1)
    ;
    override fun toString(): String {
        return rawValue.toString()
    }

    companion object {
        fun fromInt(i: Int): TapExAction {
            // Scans every constant; any unmatched code, such as the unused 10, yields NONE rather
            // than INVALID, while -1 does give INVALID.
            return values().firstOrNull { it.rawValue == i } ?: NONE
        }
    }
}
