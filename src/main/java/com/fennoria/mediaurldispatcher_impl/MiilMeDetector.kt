/*
 * Turns miil.me/p/<id> photo page links into image URLs by appending a jpg extension, with no
 * network access.
 */
package com.fennoria.mediaurldispatcher_impl

import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage

import okhttp3.OkHttpClient

object MiilMeDetector : ImageDetector {
    override fun isSupportedUrl(url: String): Boolean {
        return url.contains("://miil.me/") && url.matches("^https?://miil\\.me/p/[a-zA-Z0-9]+\$".toRegex())
    }

    override fun toActualUrl(url: String, isSmall: Boolean, client: OkHttpClient): ActualUrlWithErrorMessage? {
        if (isSupportedUrl(url)) {
            // Example: .../p/abc becomes .../p/abc.jpg when small, and .../p/abc.jpg?size=300
            // otherwise.
            if (isSmall) {
                return ActualUrlWithErrorMessage("$url.jpg")
            } else {
                return ActualUrlWithErrorMessage("$url.jpg?size=300")
            }
        }
        return null
    }
}
