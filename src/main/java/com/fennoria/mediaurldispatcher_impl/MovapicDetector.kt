/*
 * Maps a movapic.com picture page URL to its image file: isSupportedUrl checks the page form, and
 * toActualUrl rebuilds the image URL from the page's ID.
 */
package com.fennoria.mediaurldispatcher_impl

import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage

import jp.quasatro.util.StringUtil

import okhttp3.OkHttpClient

object MovapicDetector : ImageDetector {
    override fun isSupportedUrl(url: String): Boolean {
        return url.contains("://movapic.com/") && url.matches("^https?://movapic\\.com/pic/([a-zA-Z0-9]+)$".toRegex())
    }

    override fun toActualUrl(url: String, isSmall: Boolean, client: OkHttpClient): ActualUrlWithErrorMessage? {
        val m = StringUtil.extractMatchString("^https?://movapic\\.com/pic/([a-zA-Z0-9]+)$", url, null) ?: return null
        return ActualUrlWithErrorMessage("http://image.movapic.com/pic/" + (if (isSmall) "s_" else "m_") + "$m.jpeg")
    }
}
