package com.fennoria.main_usecase_api

import android.app.Activity

/**
 * Queues tweet ids and loads their complementary data (counts, polls, media, link cards) in
 * batches; the rows of those tweets are redrawn when it arrives.
 */
interface TweetComplementaryDataFetcher {
    fun reserve(activity: Activity, ids: List<Long>)

    /**
     * When the last ids were queued (ms).
     */
    val reservedAt: Long
    val targetIdsCount: Int
    val loadingIdsCount: Int
}
