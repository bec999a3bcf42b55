/*
 * Maps imgur.com/r/aww/<id> links straight to i.imgur.com jpg URLs without any network request,
 * picking a size suffix from isSmall.
 */
package com.fennoria.mediaurldispatcher_impl

import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage

import jp.quasatro.util.MyLog
import jp.quasatro.util.StringUtil

import okhttp3.OkHttpClient

object ImgurDetector : ImageDetector {
    override fun isSupportedUrl(url: String): Boolean {
        return url.contains("://imgur.com/")
                && url.matches("^https?://imgur\\.com/r/aww/([a-zA-Z0-9]+)$".toRegex())
    }

    override fun toActualUrl(url: String, isSmall: Boolean, client: OkHttpClient): ActualUrlWithErrorMessage? {
        // Re-applies the isSupportedUrl pattern and captures the id, returning null when no string
        // comes back.
        val m = StringUtil.extractMatchString("^https?://imgur\\.com/r/aww/([a-zA-Z0-9]+)$", url, null) ?: return null
        MyLog.dd("imgur.com")
        // Example: id abc gives abch.jpg when small, abcb.jpg otherwise.
        if (isSmall) {
            return ActualUrlWithErrorMessage("http://i.imgur.com/${m}h.jpg")
        } else {
            return ActualUrlWithErrorMessage("http://i.imgur.com/${m}b.jpg")
        }
    }
}
