/*
 * Resolves Dropbox shared-file links that end in png or jpg to a direct image URL by scraping the
 * page HTML. The cheap contains check below runs before the full regex.
 */
package com.fennoria.mediaurldispatcher_impl

import com.fennoria.mediaurldispatcher_api.ActualUrlWithErrorMessage

import jp.quasatro.util.StringUtil
import jp.quasatro.util.TkUtil

import okhttp3.OkHttpClient

object DropboxDetector : ImageDetector {
    override fun isSupportedUrl(url: String): Boolean {
        return url.contains("://www.dropbox.com/") && url.matches("^https?://www.dropbox.com/s/.*(png|jpg)$".toRegex())
    }

    override fun toActualUrl(url: String, isSmall: Boolean, client: OkHttpClient): ActualUrlWithErrorMessage? {
        if (isSupportedUrl(url)) {
            val html = TkUtil.downloadStringWithRedirect(client, url) ?: return null
            // Takes the src of the first img tag after the preview-box div. isSmall plays no part
            // in the result.
            return ActualUrlWithErrorMessage(StringUtil.extractMatchString("<div class=\"preview-box\".*?<img .*?src=\"(.*?)\"", html, null))
        }
        return null
    }
}
