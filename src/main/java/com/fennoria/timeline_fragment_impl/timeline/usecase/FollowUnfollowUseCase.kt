/*
 * Follows or unfollows a screen name for one account on the IO dispatcher inside the fragment's
 * network-loading wrapper. The call goes through the view model's last-request delegate with an
 * operation label. A non-null returned user has its raw JSON saved to the account cache, and any
 * throwable is logged and shown as a common Twitter error, yielding null.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import com.fennoria.core.util.CoreProfileUtil
import com.fennoria.domain.AccountId
import com.fennoria.domain.ScreenName
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import twitter4j.TwitterObjectFactory
import twitter4j.User

/*
    フォロー・フォロー解除を行う
*/
class FollowUnfollowUseCase(private val f: PagerFragmentImpl) {

    suspend fun startAsync(screenName: ScreenName, createFriendship: Boolean, accountId: AccountId): User? {
        val logger = f.logger
        logger.dd("start")
        try {
            val friendship = FragmentCoroutineUtil.networkLoading(f) {
                withContext(Dispatchers.IO) {
                    val twitter = Twitter4JUtil.getTwitterInstance(accountId)
                    val lastRequestDelegate = f.pagerFragmentViewModel.lastTwitterRequestDelegate
                    // createFriendship picks the call: true follows, false unfollows, and each
                    // label passed to withProfile names the twitter4j method it wraps.
                    val friendship = if (createFriendship) {
                        lastRequestDelegate.withProfile(null, "createFriendship") {
                            twitter.createFriendship(screenName.screenName)
                        }
                    } else {
                        lastRequestDelegate.withProfile(null, "destroyFriendship") {
                            twitter.destroyFriendship(screenName.screenName)
                        }
                    }
                    if (friendship != null) {
                        // フォロー状態が変わったのでプロフィールキャッシュを更新する
                        val cacheFileName = CoreProfileUtil.makeProfileJsonFilename(screenName.withTwitterInstance)
                        // This stays in the same IO block as the request, since twitter4j keeps
                        // the raw JSON of the latest response per thread.
                        val json = TwitterObjectFactory.getRawJSON(friendship)
                        f.accountCacheFileDataStore.saveAsString(cacheFileName, json)
                    }
                    friendship
                }
            }

            logger.dd("done")
            return friendship

        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            FragmentCoroutineUtil.showCommonTwitterErrorMessageIfFragmentAlive(f, e)
        }
        // Reached only from the catch path, after the error has been logged and reported.
        return null
    }

}
