/*
 * Fetches a profile user from the network on the IO dispatcher, writes its raw JSON to the cache
 * file named at construction, and returns it. Any failure is logged and shown to the user, and the
 * caller gets null instead of an exception.
 */
package com.fennoria.pf_profile_fragment_impl.usecase

import com.fennoria.pf_profile_fragment_impl.ProfileFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import twitter4j.TwitterObjectFactory
import twitter4j.User

class ProfileLoader(private val f: ProfileFragment, private val mCacheFilename: String) {
    private val logger = f.logger

    suspend fun loadAsync(): User? {
        try {
            return FragmentCoroutineUtil.networkLoading(f) {
                // バックグラウンド処理開始
                val screenName = f.paneInfo.param.screenName
                withContext(Dispatchers.IO) {
                    val twitter = Twitter4JUtil.getTwitterInstance(f.tabAccountId)
                    // The rate-limit delegate wraps showUser; with no screen name in the pane
                    // parameter, the signed-in account's own screen name is requested.
                    val user = f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit(
                        null, "showUser"
                    ) {
                        // screenName が無ければ自分自身のプロフィールを取得する
                        twitter.showUser(screenName?.rawValue ?: twitter.screenName)
                    }

                    // 取得したJSON結果をファイルに保存
                    val savedJSON = TwitterObjectFactory.getRawJSON(user)
                    // The JSON is cached only after a successful fetch, so a failed request writes
                    // nothing here.
                    f.accountCacheFileDataStore.saveAsString(mCacheFilename, savedJSON)
                    user
                }
            }
        } catch (t: Throwable) {
            logger.ee("catch")
            logger.ee(t)
            CoroutineUtil.showCommonErrorMessageToastOrDialog(f.activity, t)
        }
        return null
    }
}
