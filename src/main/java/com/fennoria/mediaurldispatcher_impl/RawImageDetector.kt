package com.fennoria.mediaurldispatcher_impl

import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage

import okhttp3.OkHttpClient

/**
 * Any URL of an image file (by its extension, before a query); it is its own image. Tried last.
 */
object RawImageDetector : ImageDetector {
    private val REGEX = "^https?://[^?#]+\\.(?:jpe?g|png|gif|webp|bmp)(?:[?#].*)?$".toRegex(RegexOption.IGNORE_CASE)

    override fun isSupportedUrl(url: String): Boolean {
        return url.matches(REGEX)
    }

    override fun toActualUrl(url: String, isSmall: Boolean, client: OkHttpClient): ActualUrlWithErrorMessage? {
        return if (isSupportedUrl(url)) ActualUrlWithErrorMessage(url) else null
    }
}
