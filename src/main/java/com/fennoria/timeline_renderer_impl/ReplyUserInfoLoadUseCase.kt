/*
 * Looks up a Twitter user by screen name in three tiers and stops at the first hit: the shared
 * DBCache in-memory map, then the account's profile cache file, then the showUser API call. A hit
 * in a slower tier also fills the faster ones. A file hit is put into memory. A non-null API
 * result is saved as raw JSON to the cache file and put into memory. If the API path throws either
 * of the two caught exception types, the error is logged and the lookup returns null.
 */
package com.fennoria.timeline_renderer_impl

import android.app.Activity
import com.fennoria.core.ui.adapter.RendererDelegate
import com.fennoria.core.util.CoreProfileUtil
import com.fennoria.db_api.DBCache
import com.fennoria.domain.AccountId
import com.fennoria.domain.ScreenName
import com.fennoria.domain.Stats
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import com.fennoria.shared_core.util.Twitter4JUtil
import jp.quasatro.util.MyLogger
import twitter4j.TwitterException
import twitter4j.TwitterObjectFactory
import twitter4j.User

object ReplyUserInfoLoadUseCase {
    suspend fun loadUserFromAPIAsync(
        replyToScreenName: ScreenName,
        activity: Activity,
        accountId: AccountId,
        logger: MyLogger,
    ): User? {
        val userCacheByScreenName = DBCache.sUserCacheByScreenName
        // A memory hit returns at once, with no disk or network access.
        userCacheByScreenName[replyToScreenName]?.let {
            logger.dd("memory cache loaded[${replyToScreenName}]")
            return it
        }

        // キャッシュを読み込む → 取得成功ならメモリキャッシュに登録、結果を返す
        val cachedUser = RendererDelegate.loadProfileCacheFile(activity, accountId, replyToScreenName)
        if (cachedUser != null) {
            userCacheByScreenName.put(replyToScreenName, cachedUser)
            return cachedUser
        }

        // API リクエスト
        val twitter = Twitter4JUtil.getTwitterInstance(accountId)
        return try {
            Stats.useNetworkConnection {
                val result = twitter.showUser(replyToScreenName.rawValue)
                if (result != null) {
                    // キャッシュに保存
                    val json = TwitterObjectFactory.getRawJSON(result)
                    val path = CoreProfileUtil.makeTwitterProfileJsonFilename(replyToScreenName)
                    AccountCacheFileDataStore(accountId, path).saveAsString(json)

                    // メモリキャッシュに登録
                    userCacheByScreenName.put(replyToScreenName, result)
                }
                // This is logged even when showUser returned null, so empty lookups still appear
                // in the debug log.
                logger.dd("show user[${replyToScreenName}]")
                result
            }
        } catch (e: IllegalStateException) {
            logger.e(e)
            null
        } catch (e: TwitterException) {
            logger.e(e)
            null
        }
    }
}
