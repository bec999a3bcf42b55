/*
 * Holds the blocked user ids in a LongIdsDataStore backed by blocks.dat for the account. loadAsync
 * reads that file first. Only when that read does not succeed does it page through the API,
 * replace the held ids and write them back. isLoaded is true only while at least one id is held,
 * so an empty list reads as not loaded.
 */
package com.fennoria.core.repository

import com.fennoria.domain.AccountId
import com.fennoria.shared_core.repository.LongIdsDataStore
import com.fennoria.shared_core.util.Twitter4JUtil
import jp.quasatro.util.MyLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import twitter4j.TwitterException

/**
 * Ids of the users the account blocks: from the cache file, else from the API (then cached).
 */
class BlocksUserIdsRepository(private val accountId: AccountId) {
    private val mBlocksIds = LongIdsDataStore("blocks.dat")

    val isLoaded: Boolean
        get() = mBlocksIds.size >= 1

    fun isBlocking(userId: Long): Boolean = mBlocksIds.contains(userId)

    suspend fun loadAsync(forceReload: Boolean): Boolean = withContext(Dispatchers.IO) {
        if (mBlocksIds.loadFromLocalCacheFile(accountId, forceReload)) {
            return@withContext true
        }
        try {
            val twitter = Twitter4JUtil.getTwitterInstance(accountId)
            val blocksIds = ArrayList<Long>()
            // Same paging as the follow ids: cursor -1 first, at most 15 pages.
            var cursor = -1L
            // Fetches at most 15 pages. The loop ends early once nextCursor is 0 or below, which
            // marks the last page.
            for (page in 0 until 15) {
                val ids = twitter.getBlocksIDs(cursor)
                ids.iDs.forEach { blocksIds.add(it) }
                cursor = ids.nextCursor
                if (cursor <= 0L) break
            }
            // The held ids are cleared only after all pages have arrived, so a TwitterException
            // midway leaves them unchanged.
            mBlocksIds.clear()
            blocksIds.forEach { mBlocksIds.add(it) }
            // On the API path, the result of this save is what loadAsync returns.
            mBlocksIds.saveToLocalCacheFile(accountId)
        } catch (e: TwitterException) {
            MyLog.e(e)
            false
        }
    }
}
