/*
 * Maps every PaneType to the title string resource and icon shown for it. Callers index the object
 * with a pane type and get a PaneInfoProperty back. The when expression has no else branch, so a
 * new PaneType value does not compile until it gets a row here. The only dynamic row is TW_LIKE,
 * which asks FavLikeSelector for both its title and its icon.
 */
package com.fennoria.core

import androidx.annotation.StringRes
import com.fennoria.domain.PaneType
import com.fennoria.shared_core.util.FavLikeSelector
import g3.IconDrawableSource
import g3.PauseIcon
import g3.RefreshIcon
import g3.SymbolIcon

/**
 * What each pane type shows in tabs and menus: its default title and its icon.
 */
object PaneInfoPropertyCollection {

    /**
     * iconId is nullable, but p always passes a non-null icon, so within this object a missing
     * pane is marked by a null property rather than a null icon.
     */
    class PaneInfoProperty(@StringRes val titleResId: Int, val iconId: IconDrawableSource?)

    /**
     * Null for INVALID only. The like tab follows the favorite/like wording setting, so the
     * properties are made on each call.
     */
    operator fun get(type: PaneType): PaneInfoProperty? = when (type) {
        PaneType.INVALID -> null

        /**
         * Paired TW_ and MST_ types share one row when their title and icon are the same. Where
         * they differ, as for the like and favorite panes, each has its own row.
         */
        PaneType.TW_HOME_TIMELINE, PaneType.MST_HOME_TIMELINE -> p(R.string.pane_name_timeline, PauseIcon.HOME)
        PaneType.TW_REPLY -> p(R.string.pane_name_reply, SymbolIcon.AT)
        PaneType.MST_NOTIFICATIONS -> p(R.string.pane_name_notifications, RefreshIcon.BELL)
        PaneType.TW_TREND, PaneType.MST_TREND -> p(R.string.pane_name_trend, PauseIcon.LINE_GRAPH)
        PaneType.TW_SEARCH, PaneType.MST_SEARCH -> p(R.string.pane_name_search, PauseIcon.SEARCH)
        PaneType.TW_SEARCH_USER -> p(R.string.pane_name_search_user, PauseIcon.SEARCH)
        PaneType.TW_SEARCH_EDITION_HOME -> p(R.string.pane_name_search_edition_home, PauseIcon.HOME)
        PaneType.TW_PROFILE, PaneType.MST_PROFILE -> p(R.string.pane_name_profile, PauseIcon.USER)
        PaneType.TW_USER_TWEET -> p(R.string.pane_name_mytweet, PauseIcon.USER)
        PaneType.MST_USER_TOOTS -> p(R.string.pane_name_toots, PauseIcon.USER)
        PaneType.MST_USER_PINNED_TOOTS -> p(R.string.pane_name_pinned_toots, SymbolIcon.PIN)
        /**
         * FavLikeSelector picks the title starting from the favorite wording and also supplies the
         * icon. MST_FAVORITE below uses the same string, but with a fixed STAR icon and no
         * selection.
         */
        PaneType.TW_LIKE -> p(FavLikeSelector.favOrLike(R.string.pane_name_favorite_favorite), FavLikeSelector.viewLikeIcon.icon)
        PaneType.MST_FAVORITE -> p(R.string.pane_name_favorite_favorite, PauseIcon.STAR)
        PaneType.TW_BOOKMARK, PaneType.MST_BOOKMARK -> p(R.string.pane_name_bookmark, PauseIcon.BOOKMARK)
        PaneType.TW_CONVERSATION, PaneType.MST_CONVERSATION -> p(R.string.pane_name_conversation, PauseIcon.CHAT)
        PaneType.TW_RT_OF_ME -> p(R.string.pane_name_rt_of_me, PauseIcon.RETWEET)
        PaneType.TW_QUOTED_TWEETS_OF_USER, PaneType.TW_QUOTED_TWEETS_OF_TWEET -> p(R.string.pane_name_quoted_tweets, PauseIcon.QUOTE)
        PaneType.TW_DM_EVENT, PaneType.TW_DM_EVENT_THREAD -> p(R.string.pane_name_dm, PauseIcon.MAIL)
        PaneType.TW_DM_EVENT_THREAD_LIST -> p(R.string.pane_name_thread_list, PauseIcon.MAIL)
        /**
         * A single list and the lists overview get the same title and icon.
         */
        PaneType.TW_LIST, PaneType.MST_LIST,
        PaneType.TW_LISTS, PaneType.MST_LISTS -> p(R.string.pane_name_lists, PauseIcon.NUMBERED_LIST)
        PaneType.TW_LISTS_MEMBERSHIPS -> p(R.string.pane_name_lists_memberships, PauseIcon.NUMBERED_LIST)
        PaneType.TW_LIST_MEMBER, PaneType.MST_LIST_MEMBER -> p(R.string.pane_name_list_member, PauseIcon.USERS)
        PaneType.TW_LIST_SUBSCRIBERS -> p(R.string.pane_name_list_subscribers, PauseIcon.USERS)
        PaneType.TW_FOLLOW, PaneType.MST_FOLLOW -> p(R.string.pane_name_follow, PauseIcon.FORWARD)
        PaneType.TW_FOLLOWER, PaneType.MST_FOLLOWER -> p(R.string.pane_name_follower, PauseIcon.REPLY)
        PaneType.TW_RT_USERS -> p(R.string.pane_name_rt_users, PauseIcon.RETWEET)
        PaneType.TW_BLOCKS, PaneType.MST_BLOCKS -> p(R.string.pane_name_blocks, PauseIcon.BLOCK)
        /**
         * This pane and the last two take their titles from config and menu strings rather than
         * from pane_name_ strings.
         */
        PaneType.TW_COLOR_LABEL_MEMBER -> p(R.string.config_color_label, PauseIcon.LAYOUT)
        PaneType.MST_LOCAL_TIMELINE -> p(R.string.pane_name_local_timeline, PauseIcon.USERS)
        PaneType.MST_PUBLIC_TIMELINE -> p(R.string.pane_name_public_timeline, PauseIcon.GLOBE)
        PaneType.MST_EMOJI_REACTIONS -> p(R.string.menu_show_emoji_reactions, PauseIcon.STAR)
        PaneType.MST_SUGGESTED_USERS -> p(R.string.menu_show_suggested_users, PauseIcon.ADD_USER)
    }

    /**
     * Always builds a new property object, so callers never share an instance.
     */
    private fun p(@StringRes titleResId: Int, iconId: IconDrawableSource) = PaneInfoProperty(titleResId, iconId)
}
