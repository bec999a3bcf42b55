/*
 * Follows or unfollows a Mastodon account, reloads that account, and writes its raw JSON to the
 * account cache file named by mCacheFilename. All of this runs on Dispatchers.Default inside
 * FragmentCoroutineUtil.networkLoading. Each request is wrapped by lastMastodonRequestDelegate
 * with its own label. The caller receives the reloaded Account, not the follow response. Any
 * throwable makes the method return null after an error message is shown for a still-alive
 * fragment.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import com.fennoria.domain.AccountIdWIN
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.shared_core.util.collectJsonTo
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.Account
import mastodon4j.api.method.Accounts

@Suppress("BlockingMethodInNonBlockingContext")
class MstFollowUnfollowUseCase(
    val f: PagerFragmentImpl,
    val mCacheFilename: String,
) {

    suspend fun startAsync(
        targetUserId: Long,
        follow: Boolean,
        accountIdWIN: AccountIdWIN
    ): Account? {
        val logger = f.logger
        logger.dd("start")
        return try {
            val account = FragmentCoroutineUtil.networkLoading(f) {
                withContext(Dispatchers.Default) {
                    val mstClient = Mastodon4jUtil.getMastodonClient(accountIdWIN, logger)

                    // fol/unfol
                    if (follow) {
                        f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile(cacheKey = null, "postFollow") {
                            // The follow response is only logged; the returned value comes from
                            // the lookup below.
                            val result = Accounts(mstClient).postFollow(targetUserId).execute()
                            logger.dd("フォロー[$result]")
                        }
                    } else {
                        f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile(cacheKey = null, "postUnFollow") {
                            val result = Accounts(mstClient).postUnFollow(targetUserId).execute()
                            logger.dd("フォロー解除[$result]")
                        }
                    }
                    // There is a fixed 500 ms pause between the follow or unfollow request and the
                    // reload of the account.
                    delay(500)

                    // 対象ユーザーの状況をリロード
                    val destMap = HashMap<Long, String>()
                    val user = f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfileRateLimit(null, "getAccount") {
                        logger.dd("lookup target user[$targetUserId]")
                        // collectJsonTo fills destMap while the request executes, which is why the
                        // map is read only after this block returns.
                        Accounts(mstClient).getAccount(targetUserId).collectJsonTo(destMap).execute()
                    }
                    // If destMap has no entry under targetUserId, the !! throws, the save is
                    // skipped and the catch returns null.
                    val json = destMap[targetUserId]!!
                    // Each call overwrites the same cache file with the latest JSON for the
                    // target.
                    f.accountCacheFileDataStore.saveAsString(mCacheFilename, json)
                    user
                }
            }
            logger.dd("done")
            account
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            FragmentCoroutineUtil.showCommonTwitterErrorMessageIfFragmentAlive(f, e)
            null
        }
    }
}
