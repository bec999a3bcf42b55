/*
 * isSupportedUrl and toActualUrl share REGEX, whose only group is the digits after sm; text after
 * them, such as a query, is allowed.
 */
package com.fennoria.mediaurldispatcher_impl

import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage

import jp.quasatro.util.StringUtil

import okhttp3.OkHttpClient

/**
 * niconico movies (nicovideo.jp/watch/smNNN, nico.ms/smNNN); the image is the movie's thumbnail,
 * named by its number.
 */
object NicovideoDetector : ImageDetector {
    private const val REGEX = "^https?://(?:(?:www\\.|sp\\.)?nicovideo\\.jp/watch/|nico\\.ms/)sm([0-9]+).*$"

    override fun isSupportedUrl(url: String): Boolean {
        return (url.contains("nicovideo.jp/watch/") || url.contains("://nico.ms/")) && url.matches(REGEX.toRegex())
    }

    override fun toActualUrl(url: String, isSmall: Boolean, client: OkHttpClient): ActualUrlWithErrorMessage? {
        val m = StringUtil.extractMatchString(REGEX, url, null) ?: return null
        // The number fills both path parts and the large form adds .L: nico.ms/sm123 gives
        // thumbnails/123/123.L, and the small form gives thumbnails/123/123.
        return ActualUrlWithErrorMessage("https://nicovideo.cdn.nimg.jp/thumbnails/$m/$m" + if (isSmall) "" else ".L")
    }
}
