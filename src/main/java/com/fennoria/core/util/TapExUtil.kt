package com.fennoria.core.util

import com.fennoria.domain.TapExAction

object TapExUtil {
    /**
     * The search edition keeps only the actions its tweet menu's shortcut buttons keep; every
     * other edition allows all of them.
     */
    fun isAvailable(action: TapExAction, isSearchEdition: Boolean): Boolean {
        if (!isSearchEdition) return true
        return when (action) {
            TapExAction.SHOW_CONVERSATION,
            TapExAction.SEARCH_AROUND_TWEETS,
            TapExAction.RETWEET,
            TapExAction.CREATE_FAVORITE,
            TapExAction.SHARE_TWEET,
            TapExAction.COPY,
            TapExAction.TRANSLATE,
            TapExAction.REPLY,
            TapExAction.OPEN_OFFICIAL_TWITTER_APP -> true
            else -> false
        }
    }
}
