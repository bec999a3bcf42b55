package com.fennoria.core

import jp.quasatro.util.MyLogger

/**
 * The Mastodon twin of LastTwitterRequestDelegate: times each mastodon4j request of a page.
 * cacheKey names the page (null: none), apiName the call; both only go to the log. Mastodon
 * responses carry no rate limit status, so withProfileRateLimit only times the call.
 */
class LastMastodonRequestDelegate(val logger: MyLogger) {
    var lastMastodonRequestElapsedTime: Long? = null

    suspend fun <T> withProfile(cacheKey: String?, apiName: String, useStreamingApi: Boolean = false, block: suspend () -> T): T {
        val startAt = System.currentTimeMillis()
        try {
            return block()
        } finally {
            lastMastodonRequestElapsedTime = System.currentTimeMillis() - startAt
            logger.dd("$apiName[${cacheKey ?: "-"}]${if (useStreamingApi) "(streaming)" else ""}: ${lastMastodonRequestElapsedTime}ms")
        }
    }

    suspend fun <T> withProfileRateLimit(cacheKey: String?, apiName: String, useStreamingApi: Boolean = false, block: suspend () -> T): T =
        withProfile(cacheKey, apiName, useStreamingApi, block)
}
