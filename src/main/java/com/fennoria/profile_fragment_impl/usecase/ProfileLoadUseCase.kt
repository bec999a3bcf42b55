/*
 * Fetches a Twitter user profile on the IO dispatcher and writes its raw JSON to the account cache
 * file. Any failure is logged and shown as a toast instead of being thrown.
 */
package com.fennoria.profile_fragment_impl.usecase

import com.fennoria.profile_fragment_impl.ProfileFragment
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import twitter4j.TwitterObjectFactory
import twitter4j.User

class ProfileLoadUseCase(
    private val f: ProfileFragment,
    private val mCacheFilename: String
) {
    private val logger: MyLogger = f.logger

    /**
     * Returns the fetched user, or null after any error has been reported.
     */
    suspend fun loadAsync(): User? {
        try {
            return FragmentCoroutineUtil.networkLoading(f) {
                val screenName = f.paneInfo.param.screenName
                withContext(Dispatchers.IO) {
                    val twitter = Twitter4JUtil.getTwitterInstance(f.tabAccountId)
                    val user = f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit(null, "showUser") {
                        // Without a screen name in the pane parameters, the signed-in account's
                        // own profile is loaded.
                        twitter.showUser(screenName?.screenName ?: twitter.screenName)
                    }

                    // キャッシュファイル保存
                    val lastResponseJsonString = TwitterObjectFactory.getRawJSON(user)
                    // The raw JSON is read on the same IO block as showUser, because Twitter4J
                    // keeps the last response per thread.
                    f.accountCacheFileDataStore.saveAsString(mCacheFilename, lastResponseJsonString)

                    user
                }
            }
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            // エラーメッセージ表示
            CoroutineUtil.showCommonTwitterErrorMessageToast(f.activity, e)
        }
        // Reached only when the try block threw.
        return null
    }
}
