package com.fennoria.core

import jp.quasatro.util.MyLogger
import twitter4j.RateLimitStatus
import twitter4j.TwitterResponse

/**
 * Times each twitter4j request of a page and keeps what the last one reported: its elapsed time
 * and, for withProfileRateLimit, its rate limit status. endpoint names the page (null: none),
 * apiName the twitter4j call; both only go to the log.
 */
class LastTwitterRequestDelegate(val logger: MyLogger) {
    var lastRateLimitStatus: RateLimitStatus? = null
    var lastTwitterRequestElapsedTime: Long? = null

    inline fun <T> withProfile(endpoint: String?, apiName: String, useStreamingApi: Boolean = false, block: () -> T): T {
        val startAt = System.currentTimeMillis()
        try {
            return block()
        } finally {
            lastTwitterRequestElapsedTime = System.currentTimeMillis() - startAt
            logger.dd("$apiName[${endpoint ?: "-"}]${if (useStreamingApi) "(streaming)" else ""}: ${lastTwitterRequestElapsedTime}ms")
        }
    }

    inline fun <T> withProfileRateLimit(endpoint: String?, apiName: String, useStreamingApi: Boolean = false, block: () -> T): T {
        val result = withProfile(endpoint, apiName, useStreamingApi, block)
        (result as? TwitterResponse)?.rateLimitStatus?.let {
            lastRateLimitStatus = it
            logger.dd("$apiName: rate limit[${it.remaining}/${it.limit}]")
        }
        return result
    }
}
