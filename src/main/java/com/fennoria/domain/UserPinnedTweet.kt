/*
 * Records one user's latest pinned tweet and decides from updatedAt whether it is due for renewal.
 */
package com.fennoria.domain

// 一人のユーザの最終固定ツイート
data class UserPinnedTweet(
    val screenName: ScreenName,
    val userId: Long,
    val pinnedTweetId: Long,
    val closed: Boolean,
    val createdAt: Long,
    val updatedAt: Long,
) {
    val isExpired: Boolean
        get() {
            return secondsToExpire() < 0
        }

    fun secondsToExpire(): Long {
        // updatedAt is in milliseconds: updated 600 s ago gives (900000 - 600000) / 1000 = 300.
        // Division truncates toward zero, so -500 ms still gives 0, and isExpired turns true only
        // after a full second past the interval.
        return (updatedAt + PINNED_TWEET_RENEWAL_INTERVAL_SEC * 1000 - System.currentTimeMillis()) / 1000
    }

    companion object {
        const val PINNED_TWEET_RENEWAL_INTERVAL_SEC = 15 * 60
        const val PINNED_TWEET_ID_NO_PINNED_TWEET = 0L
    }
}
