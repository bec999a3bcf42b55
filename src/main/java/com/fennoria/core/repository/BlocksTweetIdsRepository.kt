package com.fennoria.core.repository

import com.fennoria.domain.AccountId
import com.fennoria.shared_core.repository.LongIdsDataStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Ids of the tweets the account blocked in this app (kept in the account's cache file only).
 */
class BlocksTweetIdsRepository(private val accountId: AccountId) {
    private val mBlocksTweetIds = LongIdsDataStore("blocks_tweet.dat")
    private var mLoaded = false

    fun isLoaded(): Boolean = mLoaded

    fun isBlocking(tweetId: Long): Boolean = mBlocksTweetIds.contains(tweetId)

    suspend fun loadAsync(): Boolean = withContext(Dispatchers.IO) {
        mLoaded = mBlocksTweetIds.loadFromLocalCacheFile(accountId, false)
        mLoaded
    }

    /**
     * Reads the saved ids first when not loaded yet, so that save keeps them.
     */
    fun add(tweetId: Long) {
        if (!mLoaded) {
            mBlocksTweetIds.loadFromLocalCacheFile(accountId, false)
            mLoaded = true
        }
        mBlocksTweetIds.add(tweetId)
    }

    fun save(): Boolean = mBlocksTweetIds.saveToLocalCacheFile(accountId)
}
