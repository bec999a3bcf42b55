package com.fennoria.mediaurldispatcher_impl

import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage

import okhttp3.OkHttpClient

/**
 * One site's rule: which page URLs it knows, and the image URL behind such a page.
 */
interface ImageDetector {
    fun isSupportedUrl(url: String): Boolean

    /**
     * The image URL (a thumbnail when isSmall), or null when the URL is not this site's. Some
     * sites need their page downloaded with client, so this may block.
     */
    fun toActualUrl(url: String, isSmall: Boolean, client: OkHttpClient): ActualUrlWithErrorMessage?
}
