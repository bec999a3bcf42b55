/*
 * isSupportedUrl and toActualUrl share REGEX, so both accept the same URL forms; the contains
 * tests only skip the regex for URLs that plainly cannot match.
 */
package com.fennoria.mediaurldispatcher_impl

import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage

import jp.quasatro.util.StringUtil

import okhttp3.OkHttpClient

/**
 * YouTube movies (watch?v=ID, youtu.be/ID, shorts/ID); the image is the movie's thumbnail.
 */
object YoutubeDetector : ImageDetector {
    /**
     * v= may come after other query parameters, and the ID is exactly 11 characters:
     * m.youtube.com/watch?t=5&v=abcdefghijk gives i.ytimg.com/vi/abcdefghijk/hqdefault.jpg, or
     * mqdefault.jpg when small.
     */
    private const val REGEX =
        "^https?://(?:(?:www\\.|m\\.)?youtube\\.com/(?:watch\\?(?:.*&)?v=|shorts/)|youtu\\.be/)([a-zA-Z0-9_-]{11}).*$"

    override fun isSupportedUrl(url: String): Boolean {
        return (url.contains("youtube.com/") || url.contains("://youtu.be/")) && url.matches(REGEX.toRegex())
    }

    override fun toActualUrl(url: String, isSmall: Boolean, client: OkHttpClient): ActualUrlWithErrorMessage? {
        val m = StringUtil.extractMatchString(REGEX, url, null) ?: return null
        return ActualUrlWithErrorMessage("https://i.ytimg.com/vi/$m/" + if (isSmall) "mqdefault.jpg" else "hqdefault.jpg")
    }
}
