/*
 * Identifies each kind of timeline or list deck by a persisted integer; Mastodon kinds use numbers
 * from 201 upward.
 */
package com.fennoria.domain

enum class DeckType(val rawValue: Int) {
    HOME(0),
    USERTIMELINE(1),
    TWEET_DETAIL(2),
    FOLLOW(3),
    FOLLOWER(4),
    LIKE(5),
    USERLIST(6),
    RT_USERS(7),
    CONVERSATION(8),
    SEARCH(9),
    BLOCKS(10),
    LIST_MEMBER(11),
    SEARCH_USER(12),
    LISTS(13),
    REPLY(14),
    TREND(15),
    MYLISTS(17),
    QUOTED_TWEETS_OF_USER(18),
    LIST_SUBSCRIBERS(19),
    COLOR_LABEL_MEMBER(20),
    DM_EVENT_THREAD_LIST(21),
    DM_EVENT_THREAD(22),

    /**
     * FILTERED_HOME sits alone at 101, between the Twitter range and the Mastodon 2xx range.
     */
    FILTERED_HOME(101),

    // Mastodon
    MST_USERTIMELINE(201),
    MST_TOOT_DETAIL(202),
    MST_FOLLOW(203),
    MST_FOLLOWER(204),
    MST_SEARCH(209),
    MST_LIST(206),
    MST_LIST_MEMBER(211),
    MST_BLOCKS(210),
    MST_MYLISTS(217),
    MST_CONVERSATION(208),
    MST_SUGGESTED_USERS(230),
    MST_EMOJI_REACTIONS(231),

    // ローカルタイムライン
    MST_LOCAL_TIMELINE(240),
    ;

    companion object {
        fun fromInt(value: Int): DeckType {
            // Linear search over all entries; unmatched values, such as 16, which no entry uses,
            // become HOME.
            return values().find { it.rawValue == value } ?: HOME
        }
    }
}
