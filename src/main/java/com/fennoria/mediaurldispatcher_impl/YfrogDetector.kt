/*
 * Maps a yfrog.com/ID page, with or without www, to the image URL for that ID with a size suffix.
 */
package com.fennoria.mediaurldispatcher_impl

import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage

import jp.quasatro.util.StringUtil

import okhttp3.OkHttpClient

object YfrogDetector : ImageDetector {
    override fun isSupportedUrl(url: String): Boolean {
        return url.contains("yfrog.com/") && url.matches("^https?://(www\\.)?yfrog\\.com/([a-zA-Z0-9]+)$".toRegex())
    }

    override fun toActualUrl(url: String, isSmall: Boolean, client: OkHttpClient): ActualUrlWithErrorMessage? {
        val m = StringUtil.extractMatchString("^https?://(?:www\\.)?yfrog\\.com/([a-zA-Z0-9]+)$", url, null) ?: return null
        return ActualUrlWithErrorMessage("http://yfrog.com/$m:" + if (isSmall) "small" else "iphone")
    }
}
