/*
 * Fetches the profile of the pane's screen name from the Twitter API on Dispatchers.IO, inside
 * FragmentCoroutineUtil.networkLoading and the profile rate-limit wrapper. It then saves the
 * user's raw JSON under mCacheFilename. Any throwable is logged and shown as the common Twitter
 * error toast, and loadAsync returns null.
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

class ProfileLoader(
    private val f: ProfileFragment,
    private val mCacheFilename: String
) {
    private val logger: MyLogger = f.logger

    suspend fun loadAsync(): User? {
        var user: User? = null
        try {
            user = FragmentCoroutineUtil.networkLoading(f) {
                // If the pane has no screen name, the request falls back to the tab account's own
                // screen name.
                val screenName = f.paneInfo.param.screenName
                withContext(Dispatchers.IO) {
                    val twitter = Twitter4JUtil.getTwitterInstance(f.getTabAccountId())

                    val loadedUser = f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit(
                        null,
                        "showUser"
                    ) {
                        // ユーザーのプロフィール情報取得
                        twitter.showUser(screenName?.screenName ?: twitter.screenName)
                    }

                    // save cache
                    val json = TwitterObjectFactory.getRawJSON(loadedUser)
                    // The raw JSON is written before returning, so a later cache read can rebuild
                    // the User with TwitterObjectFactory.createUser.
                    f.accountCacheFileDataStore.saveAsString(mCacheFilename, json)

                    loadedUser
                }
            }
        } catch (throwable: Throwable) {
            logger.ee("catch")
            logger.ee(throwable)

            // Twitterエラー発生
            CoroutineUtil.showCommonTwitterErrorMessageToast(
                f.activity,
                throwable
            )
        }
        // This is null when the request or the save threw.
        return user
    }
}
