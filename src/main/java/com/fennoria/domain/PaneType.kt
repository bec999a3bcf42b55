package com.fennoria.domain

/**
 * rawValue is the string used by toString and fromString. Mastodon values equal the entry name,
 * but Twitter values drop the TW_ prefix and some differ, e.g. TW_LIKE is "FAVORITE". Renaming an
 * entry keeps its rawValue; changing a rawValue changes which strings fromString accepts.
 */
@Suppress("EnumEntryName")
enum class PaneType(val rawValue: String) {

    INVALID("INVALID"),

    /**
     * Mastodon: ホームTL
     */
    MST_HOME_TIMELINE("MST_HOME_TIMELINE"),

    /**
     * Mastodon: トレンド
     */
    MST_TREND("MST_TREND"),

    /**
     * Mastodon: 検索
     */
    MST_SEARCH("MST_SEARCH"),

    /**
     * Mastodon: お気に入り
     */
    MST_FAVORITE("MST_FAVORITE"),

    /**
     * Mastodon: ブックマーク
     */
    MST_BOOKMARK("MST_BOOKMARK"),

    /**
     * Mastodon: プロフィール
     */
    MST_PROFILE("MST_PROFILE"),

    /**
     * Mastodon: ユーザのtoots
     */
    MST_USER_TOOTS("MST_USER_TOOTS"),

    /**
     * Mastodon: ユーザのピン留めtoots
     */
    MST_USER_PINNED_TOOTS("MST_USER_PINNED_TOOTS"),

    /**
     * Mastodon: 会話
     */
    MST_CONVERSATION("MST_CONVERSATION"),

    /**
     * Mastodon: 通知
     */
    MST_NOTIFICATIONS("MST_NOTIFICATIONS"),

    /**
     * Mastodon: ローカルTL
     */
    MST_LOCAL_TIMELINE("MST_LOCAL_TIMELINE"),

    /**
     * Mastodon: 連合TL(Public Timeline)
     */
    MST_PUBLIC_TIMELINE("MST_PUBLIC_TIMELINE"),

    /**
     * Mastodon: 絵文字リアクション
     */
    MST_EMOJI_REACTIONS("MST_EMOJI_REACTIONS"),


    /**
     * Twitter: ホームTL
     */
    TW_HOME_TIMELINE("TIMELINE"),

    /**
     * Twitter: トレンド
     */
    TW_TREND("TREND"),

    /**
     * Twitter: 検索
     */
    TW_SEARCH("SEARCH"),

    /**
     * Twitter: プロフィール
     */
    TW_PROFILE("PROFILE"),

    /**
     * Twitter: 検索エディションの紹介
     */
    @Suppress("unused")
    TW_SEARCH_EDITION_HOME("SEARCH_EDITION_INTRODUCTION"),

    /**
     * Twitter: 返信
     */
    TW_REPLY("REPLY"),

    /**
     * Twitter: ユーザの発言一覧(ユーザタイムライン)
     */
    TW_USER_TWEET("MYTWEET"),

    /**
     * Twitter: いいね
     */
    TW_LIKE("FAVORITE"),

    /**
     * Twitter: ブックマーク
     */
    TW_BOOKMARK("BOOKMARK"),

    /**
     * Twitter: 会話
     */
    TW_CONVERSATION("CONVERSATION"),

    /**
     * Twitter: 自分自身をリツイートしたツイート「かつ」RT ID の一覧
     */
    TW_RT_OF_ME("RT_OF_ME"),

    /**
     * Twitter: 指定ユーザがQTしたツイート
     */
    TW_QUOTED_TWEETS_OF_USER("QUOTED_TWEETS"),

    /**
     * Twitter: 指定idがQTされたツイート
     */
    TW_QUOTED_TWEETS_OF_TWEET("QUOTED_TWEETS_OF_TWEET"),


    // region: DM
    /**
     * Twitter: DM
     */
    TW_DM_EVENT("DM_EVENT"),
    TW_DM_EVENT_THREAD_LIST("DM_EVENT_THREAD_LIST"),
    TW_DM_EVENT_THREAD("DM_EVENT_THREAD"),
    // endregion

    /**
     * Twitter: リスト
     */
    TW_LIST("LIST"),

    /**
     * Twitter: 自分のリスト一覧(LIST＋FOLLOW_LIST)
     */
    TW_LISTS("LISTS"),

    /**
     * Twitter: 自分が含まれているリスト一覧
     */
    TW_LISTS_MEMBERSHIPS("LISTS_MEMBERSHIPS"),

    /**
     * Twitter: リストのメンバー
     */
    TW_LIST_MEMBER("LIST_MEMBER"),

    /**
     * Twitter: リストの購読ユーザ一覧
     */
    TW_LIST_SUBSCRIBERS("LIST_SUBSCRIBERS"),


    // region: Mastodon List
    /**
     * Mastodon: サーバ上のリスト一覧
     */
    MST_LISTS("MST_LISTS"),

    /**
     * Mastodon: サーバ上の指定idのリストのTL
     */
    MST_LIST("MST_LIST"),

    /**
     * Mastodon: サーバ上の指定idのリストのメンバー
     */
    MST_LIST_MEMBER("MST_LIST_MEMBER"),
    // endregion


    /**
     * Twitter: フォローユーザ一覧
     */
    TW_FOLLOW("FOLLOW"),

    /**
     * Twitter: フォロワー一覧
     */
    TW_FOLLOWER("FOLLOWER"),

    /**
     * Twitter: リツイートしたユーザ一覧
     */
    TW_RT_USERS("RT_USERS"),

    /**
     * Twitter: ブロックユーザ一覧
     */
    TW_BLOCKS("BLOCKS"),

    /**
     * Twitter: ユーザ検索
     */
    TW_SEARCH_USER("SEARCH_USER"),

    /**
     * Twitter: カラーラベルメンバー
     */
    @Suppress("unused")
    TW_COLOR_LABEL_MEMBER("COLOR_LABEL_MEMBER"),

    /**
     * Mastodon: フォローユーザ
     */
    MST_FOLLOW("MST_FOLLOW"),

    /**
     * Mastodon: フォロワー
     */
    MST_FOLLOWER("MST_FOLLOWER"),

    /**
     * Mastodon: ブロックユーザ
     */
    MST_BLOCKS("MST_BLOCKS"),

    /**
     * Mastodon: おすすめユーザ
     */
    MST_SUGGESTED_USERS("MST_SUGGESTED_USERS")

    ;

    /**
     * Only these four Twitter types return true; every Mastodon type returns false.
     */
    val isAutoUpdateSupportedType: Boolean
        get() = when (this) {
            TW_HOME_TIMELINE -> true
            TW_SEARCH -> true
            TW_LIST -> true
            TW_USER_TWEET -> true
            else -> false
        }


    fun isFirstRTOnlyModeAvailable(): Boolean = this == TW_SEARCH

    /**
     * Types whose pane is a list of users; covers both Twitter and Mastodon entries.
     */
    fun isUserListType(): Boolean = when (this) {
            TW_FOLLOW -> true
            TW_FOLLOWER -> true
            TW_RT_USERS -> true
            TW_BLOCKS -> true
            TW_SEARCH_USER -> true
            TW_COLOR_LABEL_MEMBER -> true

            // Twitter List
            TW_LIST_SUBSCRIBERS -> true
            TW_LIST_MEMBER -> true

            // Mastodon List
            MST_LIST_MEMBER -> true

            MST_BLOCKS -> true
            MST_FOLLOW -> true
            MST_FOLLOWER -> true
            else -> false
        }

    /**
     * The same set minus TW_RT_USERS.
     */
    fun isUserListTypeWithLatestTweet(): Boolean = this.isUserListType() && this != TW_RT_USERS

    /**
     * Returns rawValue, so fromString(type.toString()) gives back the same type.
     */
    override fun toString() = rawValue

    companion object {
        /**
         * Matches rawValue, not the entry name: "TIMELINE" gives TW_HOME_TIMELINE. An unknown
         * string throws instead of returning INVALID.
         */
        fun fromString(value: String): PaneType {
            val rawValue = PaneType.values().find { it.rawValue == value }
            if (rawValue == null) {
                throw IllegalStateException("invalid data $value")
            } else {
                return rawValue
            }
        }
    }
}
