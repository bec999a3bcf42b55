package com.fennoria.mediaurldispatcher_impl

import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage

import okhttp3.OkHttpClient

object MobyToDetector : ImageDetector {
    override fun isSupportedUrl(url: String): Boolean {
        return url.contains("://moby.to/") && url.matches("^https?://moby\\.to/[a-zA-Z0-9]+$".toRegex())
    }

    override fun toActualUrl(url: String, isSmall: Boolean, client: OkHttpClient): ActualUrlWithErrorMessage? {
        if (isSupportedUrl(url)) {
            // The site serves each size at the page URL with a :size suffix.
            return ActualUrlWithErrorMessage(url + if (isSmall) ":thumbnail" else ":full")
        }
        return null
    }
}
