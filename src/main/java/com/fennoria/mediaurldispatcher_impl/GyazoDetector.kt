/*
 * Turns a gyazo.com page URL, whose id is lowercase letters and digits directly after the host,
 * into its PNG on i.gyazo.com without any request; isSmall changes nothing.
 */
package com.fennoria.mediaurldispatcher_impl

import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage

import jp.quasatro.util.MyLog
import jp.quasatro.util.StringUtil

import okhttp3.OkHttpClient

object GyazoDetector : ImageDetector {
    override fun isSupportedUrl(url: String): Boolean {
        return url.contains("://gyazo.com/") && url.matches("^https?://gyazo.com/([0-9a-z]+)$".toRegex())
    }

    override fun toActualUrl(url: String, isSmall: Boolean, client: OkHttpClient): ActualUrlWithErrorMessage? {
        val m = StringUtil.extractMatchString("^https?://gyazo.com/([0-9a-z]+)$", url, null) ?: return null
        MyLog.dd("gyazo.com")
        return ActualUrlWithErrorMessage("https://i.gyazo.com/$m.png")
    }
}
