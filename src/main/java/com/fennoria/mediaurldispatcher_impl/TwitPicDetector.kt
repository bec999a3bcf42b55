/*
 * Maps a twitpic.com/ID page to the image TwitPic serves under show/thumb or show/full for that
 * ID.
 */
package com.fennoria.mediaurldispatcher_impl

import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage

import jp.quasatro.util.StringUtil

import okhttp3.OkHttpClient

object TwitPicDetector : ImageDetector {
    override fun isSupportedUrl(url: String): Boolean {
        // Only a bare ID path matches, so a trailing slash or a query makes the URL unsupported.
        return url.contains("://twitpic.com/") && url.matches("^https?://twitpic\\.com/([a-zA-Z0-9]+)$".toRegex())
    }

    override fun toActualUrl(url: String, isSmall: Boolean, client: OkHttpClient): ActualUrlWithErrorMessage? {
        val m = StringUtil.extractMatchString("^https?://twitpic\\.com/([a-zA-Z0-9]+)$", url, null) ?: return null
        return ActualUrlWithErrorMessage("https://twitpic.com/show/" + (if (isSmall) "thumb" else "full") + "/$m")
    }
}
