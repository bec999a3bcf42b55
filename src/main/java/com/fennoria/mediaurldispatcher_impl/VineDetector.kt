package com.fennoria.mediaurldispatcher_impl

import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage

import jp.quasatro.util.StringUtil
import jp.quasatro.util.TkUtil

import okhttp3.OkHttpClient

/**
 * A Vine post is a movie; its image is the still the page names in og:image.
 */
object VineDetector : ImageDetector {
    override fun isSupportedUrl(url: String): Boolean {
        return url.contains("://vine.co/") && url.matches("^https?://vine\\.co/v/[a-zA-Z0-9]+$".toRegex())
    }

    override fun toActualUrl(url: String, isSmall: Boolean, client: OkHttpClient): ActualUrlWithErrorMessage? {
        if (isSupportedUrl(url)) {
            // If the download fails, null is returned and the next detector is tried.
            val html = TkUtil.downloadStringWithRedirect(client, url) ?: return null
            return ActualUrlWithErrorMessage(StringUtil.extractMatchString("<meta property=\"og:image\" content=\"(.*?)\"", html, null))
        }
        return null
    }
}
