/*
 * Keeps in-memory sets of the IDs an account follows and the IDs that follow it, so callers can
 * answer isFollowing and isFollowed without a network call. loadAsync fills both sets on the IO
 * dispatcher. It tries the local cache files first, then falls back to the Twitter API and writes
 * the fetched sets back to the cache. The two LongIdsDataStore fields are the shared state: API
 * loads, cache loads, clear and the fake put/remove methods all change them directly. Call
 * loadAsync before relying on the lookups; isLoaded reports whether either set has content.
 */
package com.fennoria.core.repository

import com.fennoria.domain.AccountId
import com.fennoria.domain.Stats
import com.fennoria.shared_core.repository.LongIdsDataStore
import com.fennoria.shared_core.util.Twitter4JUtil
import jp.quasatro.util.MyLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import twitter4j.IDs
import twitter4j.TwitterException

class FollowFollowerIdsRepository(
    private val accountId: AccountId
) {
    companion object {
        /**
         * Cap on follows plus followers. An account over it, such as 40,000 follows and 35,000
         * followers (75,000), is not fetched from the API at all.
         */
        const val FRIENDS_FOLLOWERS_CACHE_COUNT_TOTAL_MAX = 70000
    }

    private val mFriendsIds = LongIdsDataStore("follows.dat")
    private val mFollowersIds = LongIdsDataStore("followers.dat")

    /**
     * Returns true only after both ID lists are fully fetched and copied into the stores. Returns
     * false when the account is over the cap, or when a TwitterException is thrown and logged.
     */
    private fun loadFromAPI(): Boolean {
        val startMills = System.currentTimeMillis()
        val twitter = Twitter4JUtil.getTwitterInstance(accountId)
        @Suppress("TooGenericExceptionCaught")
        try {
            // ユーザーのフォロー・フォロワー数を取得
            val user = twitter.showUser(accountId.value)
            MyLog.ddWithElapsedTime("profile loaded[{elapsed}ms]", startMills)

            // 上限チェック
            if (user.friendsCount + user.followersCount > FRIENDS_FOLLOWERS_CACHE_COUNT_TOTAL_MAX) {
                MyLog.ww(
                    "フォロー・フォロワー数の合計が上限を超えているので取得しません " +
                        "follow[${user.friendsCount}], follower[${user.followersCount}, " +
                        "max[$FRIENDS_FOLLOWERS_CACHE_COUNT_TOTAL_MAX]"
                )
                return false
            }


            // フォロー一覧を取得 (最大15ページ)
            val friendsIds = ArrayList<Long>()
            // Twitter cursors start at -1 for the first page, and each response's nextCursor
            // points at the next one. A cursor of 0 marks the end and stops the loop early. At
            // most 15 pages are read, so larger lists are cut short.
            var cursor = -1L
            for (page in 0 until 15) {
                val friendsIDs: IDs = twitter.getFriendsIDs(accountId.value, cursor)
                for (userId in friendsIDs.iDs) {
                    friendsIds.add(userId)
                }
                cursor = friendsIDs.nextCursor
                if (cursor <= 0L) {
                    break
                }
            }
            MyLog.ddWithElapsedTime("friends ids loaded[{elapsed}ms]", startMills)

            // フォロワー一覧を取得 (最大15ページ)
            val followersIds = ArrayList<Long>()
            // The cursor is reset so that followers paging starts from its own first page.
            cursor = -1L
            for (page in 0 until 15) {
                val followersIDs: IDs = twitter.getFollowersIDs(accountId.value, cursor)
                for (userId in followersIDs.iDs) {
                    followersIds.add(userId)
                }
                cursor = followersIDs.nextCursor
                if (cursor <= 0L) {
                    break
                }
            }
            MyLog.ddWithElapsedTime("followers ids loaded[{elapsed}ms]", startMills)

            // フォロー一覧をクリア
            mFriendsIds.clear()
            for (userId in friendsIds) {
                mFriendsIds.add(userId)
            }

            // フォロワー一覧をクリア
            mFollowersIds.clear()
            for (userId in followersIds) {
                mFollowersIds.add(userId)
            }

            return true
        } catch (e: TwitterException) {
            MyLog.e(e)
        }
        return false
    }

    /**
     * Both files must load; the followers file is not read if the follows file fails. force is
     * passed through to each store.
     */
    private fun loadFromLocalCacheFile(force: Boolean): Boolean {
        if (!mFriendsIds.loadFromLocalCacheFile(accountId, force)) {
            return false
        }
        return mFollowersIds.loadFromLocalCacheFile(accountId, force)
    }

    private fun saveToLocalCacheFile(): Boolean {
        if (!mFriendsIds.saveToLocalCacheFile(accountId)) {
            return false
        }

        return mFollowersIds.saveToLocalCacheFile(accountId)
    }

    fun clear() {
        mFriendsIds.clear()
        mFollowersIds.clear()
    }

    fun isFollowed(userId: Long): Boolean {
        return mFollowersIds.contains(userId)
    }

    fun isFollowing(userId: Long): Boolean {
        return mFriendsIds.contains(userId)
    }

    /**
     * True when either set holds at least one ID, so an account with zero follows and zero
     * followers reads as not loaded.
     */
    val isLoaded: Boolean
        get() = mFriendsIds.size >= 1 || mFollowersIds.size >= 1

    suspend fun loadAsync(forceReload: Boolean): Boolean {
        val result = try {
            withContext(Dispatchers.IO) {
                MyLog.dd("start")
                // The task name is registered while the load runs. The finally block removes it
                // even if the load throws or the coroutine is cancelled.
                Stats.sRunningTaskSet.add("FollowFollowerIdsRepository")

                if (loadFromLocalCacheFile(forceReload)) {
                    return@withContext true
                }

                // Short pause before hitting the network. As a suspension point, it also lets
                // cancellation take effect.
                delay(200)

                if (!loadFromAPI()) {
                    return@withContext false
                }

                // 成功したらキャッシュファイルに保存
                saveToLocalCacheFile()

                true
            }
        } finally {
            Stats.sRunningTaskSet.remove("FollowFollowerIdsRepository")
        }
        MyLog.dd("done [$result]")
        return result
    }

    /**
     * The fake put/remove methods change only the in-memory sets. The next API load clears and
     * replaces whatever they added or removed.
     */
    fun putFakeFollowerUser(userId: Long) {
        mFollowersIds.add(userId)
    }

    fun putFakeFollowingUser(userId: Long) {
        mFriendsIds.add(userId)
    }

    fun removeFakeFollowerUser(userId: Long) {
        mFollowersIds.remove(userId)
    }

    fun removeFakeFollowingUser(userId: Long) {
        mFriendsIds.remove(userId)
    }
}
