package com.fennoria.core

import androidx.collection.LruCache
import com.fennoria.core.repository.BlocksTweetIdsRepository
import com.fennoria.core.repository.BlocksUserIdsRepository
import com.fennoria.core.repository.FollowFollowerIdsRepository
import com.fennoria.core.repository.NoRetweetsIdsRepository
import com.fennoria.domain.AccountId
import twitter4j.LinkComplementaryData
import twitter4j.Media
import twitter4j.TweetComplementaryData

object AppCache {
    /**
     * Ids of statuses found muted, so the rows skip them without checking again.
     */
    val sMuteStatusIdCache = LruCache<Long, Boolean>(1000)

    /**
     * Counts, poll and media of a tweet that a v2 lookup added, by tweet id.
     */
    val sTweetComplementaryDataCache = LruCache<Long, TweetComplementaryData>(1000)

    /**
     * The card (image, title) of a link, by URL.
     */
    val sLinkComplementaryDataCache = LruCache<String, LinkComplementaryData>(300)

    /**
     * Link-card loads to try again, by URL; removing one lets its card load anew.
     */
    val sLinkComplementRetryInfoMap = HashMap<String, Int>()

    private val sFollowFollowerIdsRepositories = HashMap<AccountId, FollowFollowerIdsRepository>()
    private val sBlocksUserIdsRepositories = HashMap<AccountId, BlocksUserIdsRepository>()
    private val sBlocksTweetIdsRepositories = HashMap<AccountId, BlocksTweetIdsRepository>()
    private val sNoRetweetsIdsRepositories = HashMap<AccountId, NoRetweetsIdsRepository>()

    /**
     * The v2 media of a tweet (video variants and the like), when its complementary data is cached.
     */
    fun getComplementedMedias(tweetId: Long): Array<Media>? =
        sTweetComplementaryDataCache[tweetId]?.medias?.toTypedArray()

    /**
     * Empties the caches of statuses and links (not the id repositories), so rows are worked out
     * and link cards loaded anew.
     */
    fun clearAllCache() {
        sMuteStatusIdCache.evictAll()
        sTweetComplementaryDataCache.evictAll()
        sLinkComplementaryDataCache.evictAll()
        sLinkComplementRetryInfoMap.clear()
    }

    @Synchronized
    fun getFollowFollowerIdsRepository(accountId: AccountId): FollowFollowerIdsRepository =
        sFollowFollowerIdsRepositories.getOrPut(accountId) { FollowFollowerIdsRepository(accountId) }

    @Synchronized
    fun getBlocksUserIdsRepository(accountId: AccountId): BlocksUserIdsRepository =
        sBlocksUserIdsRepositories.getOrPut(accountId) { BlocksUserIdsRepository(accountId) }

    @Synchronized
    fun getBlocksTweetIdsRepository(accountId: AccountId): BlocksTweetIdsRepository =
        sBlocksTweetIdsRepositories.getOrPut(accountId) { BlocksTweetIdsRepository(accountId) }

    @Synchronized
    fun getNoRetweetsIdsRepository(accountId: AccountId): NoRetweetsIdsRepository =
        sNoRetweetsIdsRepositories.getOrPut(accountId) { NoRetweetsIdsRepository(accountId) }
}
