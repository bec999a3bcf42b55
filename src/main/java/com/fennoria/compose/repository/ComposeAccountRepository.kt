/*
 * Looks up the posting account's twitter4j User by screen name, serving it from the shared DBCache
 * map when it is there.
 */
package com.fennoria.compose.repository

import com.fennoria.db_api.DBCache
import com.fennoria.domain.AccountId
import com.fennoria.domain.ScreenName
import com.fennoria.shared_core.util.Twitter4JUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import twitter4j.User

class ComposeAccountRepository {
    /**
     * The posting account's user: from the cache, else fetched (and cached) with showUser.
     */
    suspend fun getUserAsync(accountId: AccountId, screenName: String): User {
        val key = ScreenName(screenName)
        DBCache.sUserCacheByScreenName[key]?.let { return it }
        // A cache miss calls showUser on the IO dispatcher and stores the result under the same
        // ScreenName key, so the next call skips the network.
        return withContext(Dispatchers.IO) {
            Twitter4JUtil.getTwitterInstance(accountId).showUser(screenName)
        }.also { DBCache.sUserCacheByScreenName.put(key, it) }
    }
}
