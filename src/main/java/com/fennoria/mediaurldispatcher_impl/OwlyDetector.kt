/*
 * Turns an ow.ly image page (ow.ly/i/ID) into its static photo URL, in thumb size when small and
 * normal size otherwise.
 */
package com.fennoria.mediaurldispatcher_impl

import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage

import jp.quasatro.util.StringUtil

import okhttp3.OkHttpClient

object OwlyDetector : ImageDetector {
    override fun isSupportedUrl(url: String): Boolean {
        return url.contains("://ow.ly/i/") && url.matches("^https?://ow\\.ly/i/([a-zA-Z0-9]+)$".toRegex())
    }

    override fun toActualUrl(url: String, isSmall: Boolean, client: OkHttpClient): ActualUrlWithErrorMessage? {
        val m = StringUtil.extractMatchString("^https?://ow\\.ly/i/([a-zA-Z0-9]+)$", url, null) ?: return null
        return ActualUrlWithErrorMessage("http://static.ow.ly/photos/" + (if (isSmall) "thumb" else "normal") + "/$m.jpg")
    }
}
