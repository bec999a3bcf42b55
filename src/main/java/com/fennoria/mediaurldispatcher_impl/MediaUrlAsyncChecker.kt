/*
 * Every check that needs no network runs first, so a null context only matters once a fetch is
 * needed. A null url gives null at once. The fetch runs on Dispatchers.IO, and use closes the
 * response whichever branch answers. A failed fetch, an unknown content type, or a page without a
 * movie all send the URL to the external browser.
 */
package com.fennoria.mediaurldispatcher_impl

import android.content.Context

import com.fennoria.mediaurldispatcher_api.MediaUrlCheckResult
import com.fennoria.mediaurldispatcher_api.MediaUrlType
import com.fennoria.mediaurldispatcher_api.MovieUrlWithType
import com.fennoria.shared_core.asMainOkHttpClientProvider

import jp.quasatro.util.MyLog
import jp.quasatro.util.OkHttp3Util
import jp.quasatro.util.StringUtil
import jp.quasatro.util.TkUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.IOException

/**
 * Finds out what a URL the rules could not place shows. Images and the animated GIFs of tweets are
 * told from the URL; other URLs are fetched (following redirects) and judged by content type: a
 * movie file plays in the player, a page with an og:video plays that movie, anything else opens in
 * the browser.
 */
class MediaUrlAsyncChecker(private val context: Context?, private val url: String?) {

    suspend fun start(): MediaUrlCheckResult? {
        val url = url ?: return null

        if (TkUtil.isTwitterGifImageUrl(url)) {
            // The thumbnail pbs.twimg.com/tweet_video_thumb/ID.jpg belongs to video.twimg.com/tweet_video/ID.mp4.
            val movieUrl = if (url.endsWith(".mp4")) url else
                StringUtil.extractMatchString("/tweet_video_thumb/([^./?]+)", url, null)?.let { "https://video.twimg.com/tweet_video/$it.mp4" }
            return MediaUrlCheckResult(url, MovieUrlWithType(MediaUrlType.OFFICIAL_OLD_GIF, movieUrl), null)
        }
        // Any URL a detector knows is treated as an image, with no fetch.
        if (MediaUrlDispatcherDelegate.isMediaUrl(url)) {
            return MediaUrlCheckResult(url, MovieUrlWithType(MediaUrlType.IMAGE, null), null)
        }
        if (url.matches("^https?://[^?#]+\\.(?:mp4|m4v|webm|3gp)(?:[?#].*)?$".toRegex(RegexOption.IGNORE_CASE))) {
            return MediaUrlCheckResult(url, MovieUrlWithType(MediaUrlType.MOVIE_INTERNAL_PLAYER, url), null)
        }

        // Only this point needs the context, to get the app's OkHttp client.
        val context = context ?: return null
        val client = context.asMainOkHttpClientProvider().provideOkHttpClient
        return withContext(Dispatchers.IO) {
            // With no response at all, the URL opens in the browser.
            val response = OkHttp3Util.getUrlResponseWithRedirect(client, url)
                ?: return@withContext MediaUrlCheckResult(url, MovieUrlWithType(MediaUrlType.EX_BROWSER, url), null)
            response.use {
                val contentType = it.body?.contentType()
                MyLog.dd("content-type[$contentType], [$url]")
                when {
                    contentType?.type == "image" ->
                        MediaUrlCheckResult(url, MovieUrlWithType(MediaUrlType.IMAGE, null), null)
                    contentType?.type == "video" ->
                        MediaUrlCheckResult(url, MovieUrlWithType(MediaUrlType.MOVIE_INTERNAL_PLAYER, it.request.url.toString()), null)
                    contentType?.subtype == "html" -> {
                        // A failed read is logged and the page is then treated as having no HTML.
                        val html = try { it.body?.string() } catch (e: IOException) { MyLog.ee(e); null }
                        // Matches og:video, og:video:url or og:video:secure_url only with property
                        // before content, in double quotes and separated by spaces.
                        val movieUrl = StringUtil.extractMatchString("<meta [^>]*property=\"og:video(?::url|:secure_url)?\" [^>]*content=\"(.*?)\"", html, null)
                        if (movieUrl != null) {
                            // The attribute value is HTML-escaped, so it is unescaped (&amp;
                            // becomes &). The page is kept so the caller need not fetch it again.
                            MediaUrlCheckResult(url, MovieUrlWithType(MediaUrlType.MOVIE_INTERNAL_PLAYER, StringUtil.unescapeHtmlSpecialChars(movieUrl)), html)
                        } else {
                            MediaUrlCheckResult(url, MovieUrlWithType(MediaUrlType.EX_BROWSER, url), null)
                        }
                    }
                    else -> MediaUrlCheckResult(url, MovieUrlWithType(MediaUrlType.EX_BROWSER, url), null)
                }
            }
        }
    }
}
