package com.fennoria.domain

/**
 * イベントログ(event_log テーブルの1行)
 *
 * id is -1 until the row is stored; the store leaves it to SQLite.
 */
data class EventLog(
    val id: Long,
    val level: Int,
    val accountId: AccountId,
    val type: EventType,
    val message: String,
    val count: Int,
    val url: String,
    val createdAt: Long,
    val elapsedTime: Long,
) {
    /**
     * rawValue is what the type column stores (and what Pref.KEY_HIDDEN_EVENT_LOG_TYPES lists), so
     * keep each number fixed.
     */
    enum class EventType(val rawValue: Int, val level: Int) {
        NewReply(1, LEVEL_INFO),
        NoNewReply(2, LEVEL_DEBUG),
        NewTweets(3, LEVEL_INFO),
        NoNewTweets(4, LEVEL_DEBUG),
        NewTweetsFailed(5, LEVEL_ERROR),
    }

    companion object {
        const val LEVEL_DEBUG = 0
        const val LEVEL_INFO = 1
        const val LEVEL_ERROR = 2

        /**
         * json goes to the message column; createdAt is now.
         */
        fun create(
            accountId: AccountId,
            type: EventType,
            json: String,
            count: Int,
            url: String,
            elapsed: Long
        ): EventLog {
            return EventLog(-1L, type.level, accountId, type, json, count, url, System.currentTimeMillis(), elapsed)
        }
    }
}
