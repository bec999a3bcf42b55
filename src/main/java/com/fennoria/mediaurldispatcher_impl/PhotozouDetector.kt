/*
 * Turns a photozou photo page into its image URL; the page path holds two numbers, and only the
 * second, the photo number, is kept.
 */
package com.fennoria.mediaurldispatcher_impl

import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage

import jp.quasatro.util.StringUtil

import okhttp3.OkHttpClient

object PhotozouDetector : ImageDetector {
    override fun isSupportedUrl(url: String): Boolean {
        return url.contains("://photozou.jp/") && url.matches("^https?://photozou\\.jp/photo/show/[0-9]+/([0-9]+)$".toRegex())
    }

    override fun toActualUrl(url: String, isSmall: Boolean, client: OkHttpClient): ActualUrlWithErrorMessage? {
        val m = StringUtil.extractMatchString("^https?://photozou\\.jp/photo/show/[0-9]+/([0-9]+)$", url, null) ?: return null
        return ActualUrlWithErrorMessage("http://photozou.jp/p/" + (if (isSmall) "thumb" else "img") + "/$m")
    }
}
