package com.fennoria.mediaurldispatcher_impl

import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage

import jp.quasatro.util.StringUtil

import okhttp3.OkHttpClient

/**
 * Photos of tweets: pbs.twimg.com/media/ID.jpg (also with a :size suffix) or
 * pbs.twimg.com/media/ID?format=jpg&name=size. The small form is the small size, the large one the
 * original.
 */
object OfficialTwitterImageDetector : ImageDetector {
    private val REGEX = "^https?://pbs\\.twimg\\.com/media/([a-zA-Z0-9_-]+)(?:\\.([a-z]+))?(?:[:?].*)?$".toRegex()

    override fun isSupportedUrl(url: String): Boolean {
        return url.contains("://pbs.twimg.com/media/") && url.matches(REGEX)
    }

    override fun toActualUrl(url: String, isSmall: Boolean, client: OkHttpClient): ActualUrlWithErrorMessage? {
        val m = REGEX.matchEntire(url) ?: return null
        val ext = m.groupValues[2].ifEmpty { StringUtil.extractMatchString("[?&]format=([a-z]+)", url, "jpg")!! }
        return ActualUrlWithErrorMessage("https://pbs.twimg.com/media/${m.groupValues[1]}?format=$ext&name=" + if (isSmall) "small" else "orig")
    }
}
