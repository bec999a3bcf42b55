/*
 * Loads a user profile by screen name, first from a JSON cache file and, if that misses, from the
 * Twitter API through Twitter4J. A network fetch writes the raw JSON back under the same file
 * name. Both paths put the parsed User into DBCache's screen-name cache, so later lookups can use
 * it. loadAsync is the entry point: it runs the work on the Default dispatcher and turns any
 * failure into null.
 */
package com.fennoria.main.repository

import android.content.Context
import com.fennoria.common.Pref
import com.fennoria.core.LastTwitterRequestDelegate
import com.fennoria.core.util.CoreProfileUtil
import com.fennoria.db_api.DBCache
import com.fennoria.domain.AccountId
import com.fennoria.domain.ScreenName
import com.fennoria.domain.Stats
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import com.fennoria.shared_core.util.Twitter4JUtil
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import twitter4j.TwitterException
import twitter4j.TwitterObjectFactory
import twitter4j.User

class ProfileRepository(private val context: Context) {
    /**
     * Returns null when no Twitter instance exists or when the call fails with
     * IllegalStateException or TwitterException; any other exception propagates up to loadAsync's
     * catch.
     */
    private suspend fun fetchAsync(myScreenName: String): User? {
        MyLog.dd("[$myScreenName]")
        val twitter = Twitter4JUtil.getTwitterInstance() ?: return null
        return try {
            Stats.useNetworkConnection {
                val result = LastTwitterRequestDelegate(MyLogger("")).withProfile(
                    endpoint = null,
                    apiName = "showUser"
                ) { twitter.showUser(myScreenName) } as User
                // キャッシュ保存
                val json = TwitterObjectFactory.getRawJSON(result)
                // The file name comes from the same helper that loadFromCacheFile uses, so this
                // write is what the next cache read finds; both use AccountId.DEFAULT whatever the
                // screen name.
                AccountCacheFileDataStore(AccountId.DEFAULT).saveAsString(
                    CoreProfileUtil.makeProfileJsonFilename(myScreenName),
                    json
                )
                DBCache.sUserCacheByScreenName.put(ScreenName(myScreenName), result)
                result
            }
        } catch (e: IllegalStateException) {
            MyLog.e(e)
            null
        } catch (e: TwitterException) {
            MyLog.e(e)
            null
        }
    }

    /**
     * The network is tried only when the cache yields null, which covers both a missing file and
     * one that fails to parse.
     */
    suspend fun loadAsync(myScreenName: String): User? = try {
        withContext(Dispatchers.Default) {
            loadFromCacheFile(myScreenName) ?: fetchAsync(myScreenName)
        }
    } catch (e: Throwable) {
        MyLog.e(e)
        null
    }

    /**
     * Runs on the caller's thread; loadAsync moves it off the main thread, but direct callers do
     * disk I/O and JSON parsing wherever they call it.
     */
    fun loadFromCacheFile(myScreenName: String): User? {
        // APIキャッシュ取得（ローカルファイル）
        val cacheJSONFileName = CoreProfileUtil.makeProfileJsonFilename(myScreenName)
        // The infinity limit makes a file of any age acceptable, so a cached profile never expires
        // here and is replaced only by a later fetch.
        val json = AccountCacheFileDataStore(
            AccountId.DEFAULT,
            Pref.ACCOUNT_CACHE_FILE_LIMIT_SEC_INFINITY
        )
            .loadAsString(cacheJSONFileName)
        if (json == null) {
            return null
        } else {
            try {
                val result = TwitterObjectFactory.createUser(json)
                DBCache.sUserCacheByScreenName.put(ScreenName(myScreenName), result)
                return result
            } catch (e: TwitterException) {
                // A parse failure falls through to return null, which makes loadAsync fetch from
                // the network.
                MyLog.e(e)
            }
        }

        return null
    }
}
