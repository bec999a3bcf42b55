package com.fennoria.core.repository

import com.fennoria.domain.AccountId
import com.fennoria.domain.Stats
import com.fennoria.shared_core.repository.LongIdsDataStore
import com.fennoria.shared_core.util.Twitter4JUtil
import jp.quasatro.util.MyLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import twitter4j.TwitterException

/**
 * Ids of the users whose retweets the account turned off: from the cache file, else from the API
 * (then cached).
 */
class NoRetweetsIdsRepository(private val accountId: AccountId) {
    private val mNoRetweetsIds = LongIdsDataStore("no_retweets.dat")

    /**
     * The list may well be empty, so a load is remembered apart from the size.
     */
    var isLoaded = false
        private set

    suspend fun loadAsync(forceReload: Boolean): Boolean = withContext(Dispatchers.IO) {
        Stats.sRunningTaskSet.add("NoRetweetsIdsRepository")
        try {
            if (!mNoRetweetsIds.loadFromLocalCacheFile(accountId, forceReload)) {
                val ids = Twitter4JUtil.getTwitterInstance(accountId).noRetweetsFriendships
                mNoRetweetsIds.clear()
                ids.iDs.forEach { mNoRetweetsIds.add(it) }
                mNoRetweetsIds.saveToLocalCacheFile(accountId)
            }
            isLoaded = true
            true
        } catch (e: TwitterException) {
            MyLog.e(e)
            false
        } finally {
            Stats.sRunningTaskSet.remove("NoRetweetsIdsRepository")
        }
    }

    fun add(userId: Long) = mNoRetweetsIds.add(userId)

    fun remove(userId: Long) = mNoRetweetsIds.remove(userId)

    /**
     * Writes the file on the calling thread.
     */
    fun saveBlocking() {
        mNoRetweetsIds.saveToLocalCacheFile(accountId)
    }
}
