package com.fennoria.mst_core

import android.content.Context
import com.fennoria.domain.EditionType
import jp.quasatro.util.MyLog
import mastodon4j.api.exception.MastodonException

object MstUtil {
    /**
     * An error answer also logs its status line and body.
     */
    fun ee(e: Throwable) {
        MyLog.ee(e)
        if (e is MastodonException && e.isErrorResponse) {
            MyLog.ee("code[${e.code}], url[${e.requestUrl}], message[${e.statusMessage}], body[${e.responseBody}]")
        }
    }

    /**
     * In the Mastodon edition a Twitter wording (retweet, like, share tweet) is swapped for its
     * Mastodon twin (boost, favourite, share toot); other texts and editions are left as they are.
     */
    fun replaceTootsBoostFavoritesIfMastodonEdition(context: Context, text: String, edition: EditionType): String {
        if (!edition.isぞーぺん) return text
        val pairs = listOf(
            R.string.menu_rt to R.string.menu_boost,
            R.string.menu_remove_rt to R.string.menu_remove_boost,
            R.string.menu_share_tweet to R.string.menu_share_toot,
            R.string.menu_create_favorite_like to R.string.menu_create_favorite_favorite,
            R.string.menu_remove_favorite_like to R.string.menu_remove_favorite_favorite
        )
        return pairs.firstOrNull { context.getString(it.first) == text }?.let { context.getString(it.second) } ?: text
    }
}
