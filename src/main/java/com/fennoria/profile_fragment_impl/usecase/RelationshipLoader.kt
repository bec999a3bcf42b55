/*
 * Loads the relationship between the tab's account and a profile's target user for a profile
 * fragment. It prefers a cached JSON copy and falls back to a network request. startAsync launches
 * in the fragment's view model scope and waits briefly. On the IO dispatcher it reads the cache
 * through loadRelationshipFromCacheFile, and on a miss for someone else's profile it calls
 * loadRelationshipViaAPI. The API path writes the raw JSON back to the same cache file, then on
 * the main thread signals unreadCountUpdated and checks the stored follow/follower id lists
 * against the result. Whatever was found, including null, is posted to the view model's
 * relationship value.
 */
package com.fennoria.profile_fragment_impl.usecase

import androidx.lifecycle.viewModelScope
import com.fennoria.core.AppCache
import com.fennoria.core.util.AccountChangeDetector
import com.fennoria.profile_fragment_impl.ProfileFragment
import com.fennoria.main_usecase_api.MainUseCaseProvider
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject
import twitter4j.Relationship
import twitter4j.TwitterException
import twitter4j.TwitterObjectFactory

class RelationshipLoader(private val f: ProfileFragment, private val targetUserId: Long) {
    private val mainUseCaseProvider: MainUseCaseProvider by f.inject()
    private val logger: MyLogger = f.logger

    companion object {

        /**
         * Returns null when no cached string exists or when parsing throws TwitterException, so a
         * corrupt file is handled the same as a missing one.
         */
        fun loadRelationshipFromCacheFile(f: ProfileFragment): Relationship? {
            val fileTitle = f.relationshipCacheFilename
            MyLog.dd("start[$fileTitle]")
            val str = f.accountCacheFileDataStore.loadAsString(fileTitle)
            if (str != null) {
                try {
                    val relationship = TwitterObjectFactory.createRelationship(str)
                    MyLog.dd("loaded, wantRetweets[${relationship.isSourceWantRetweets}]")
                    return relationship
                } catch (e: TwitterException) {
                    MyLog.e(e)
                }
            }
            return null
        }
    }

    private fun loadFollowFollowerIdsIfChanged(fragment: ProfileFragment, relationship: Relationship) {
        val tabAccountId = fragment.tabAccountId
        val repository = AppCache.getFollowFollowerIdsRepository(tabAccountId)
        logger.dd(
            "source user id[${relationship.sourceUserId}:${tabAccountId}]"
                    + " target user id[${relationship.targetUserId}]"
                    + " following[${relationship.isSourceFollowingTarget}:${repository.isFollowing(relationship.targetUserId)}]"
                    + " followed[${relationship.isSourceFollowedByTarget}:${repository.isFollowed(relationship.targetUserId)}]"
        )
        // Any one mismatch forces a reload: a different source account, or either follow flag
        // disagreeing with the repository. For example, isSourceFollowingTarget true while
        // repository.isFollowing gives false triggers it.
        if (relationship.sourceUserId != tabAccountId.value
            || relationship.isSourceFollowingTarget != repository.isFollowing(relationship.targetUserId)
            || relationship.isSourceFollowedByTarget != repository.isFollowed(relationship.targetUserId)) {
            // 食い違いあり
            logger.dd("フォロー・フォロワー関係が内部一覧と異なるので強制リロードします")
            // 読み込み開始
            fragment.viewModel.viewModelScope.launch {
                // Uses !!, so the fragment must still have its fennoRiaActivity when this
                // coroutine runs.
                mainUseCaseProvider.autoLoadFollowFollowerIdsAsync(fragment.fennoRiaActivity!!, true)
            }
        }
    }

    suspend fun loadRelationshipViaAPI(): Relationship? {
        val screenNameWIN = f.paneInfo.param.screenName?.withTwitterInstance
        // No request is made when the screen name is unknown or equals the tab account's own
        // screen name.
        if (screenNameWIN == null || screenNameWIN == f.pagerFragmentViewModel.tabAccountScreenNameWIN) {
            logger.dd("${MyLog.getCallerMethodName()} : no screenname (may be me?)")
            return null
        }

        val relationship: Relationship
        try {
            // The request and the cache write run together in the network context. A
            // TwitterException thrown here returns null and skips the main-thread follow-up.
            relationship = CoroutineUtil.withNetworkContext {
                val twitter = Twitter4JUtil.getTwitterInstance(f.tabAccountId)
                logger.dd("get target relationship")
                val result = f.pagerFragmentViewModel.lastTwitterRequestDelegate
                    .withProfile(null, "showFriendship") {
                        twitter.showFriendship(f.tabAccountId.value, targetUserId)
                    }
                logger.dd("relationship => [$result]")

                // cache
                val fileTitle = f.relationshipCacheFilename
                // Stores the response's raw JSON so loadRelationshipFromCacheFile can rebuild the
                // same object later with createRelationship.
                val w = TwitterObjectFactory.getRawJSON(result)
                f.accountCacheFileDataStore.saveAsString(fileTitle, w)
                logger.dd("saved[$fileTitle], wantRetweets[${result.isSourceWantRetweets}]")

                return@withNetworkContext result
            }
        } catch (e: TwitterException) {
            logger.ee(e)
            return null
        }

        try {
            // The follow-up runs on the main dispatcher, after the network work has finished.
            withContext(Dispatchers.Main) {
                logger.dd("relationship loaded, wantRetweets[${relationship.isSourceWantRetweets}]")

                f.mainActivityViewModel.unreadCountUpdated.call()

                // フォロー・フォロワーID一覧の鮮度チェック
                loadFollowFollowerIdsIfChanged(f, relationship)
            }
        } catch (e: TwitterException) {
            logger.ee(e)
            return null
        }
        return relationship
    }

    fun startAsync() {
        logger.dd("preparing..., job: ${f.jobStatus}")

        f.viewModel.viewModelScope.launch {
            // アカウント切替検出用
            val accountChangeDetector = AccountChangeDetector(f.accountProvider)

            logger.dd("delaying...")
            // Pauses 300 ms before any cache or network work starts.
            delay(300)

            logger.dd("start")

            // The first lambda only logs a cancellation; the block's last value is the
            // relationship.
            FragmentCoroutineUtil.dbLoading(
                f.pagerFragmentViewModel,
                {
                    logger.dd("キャンセルされた")
                }
            ) {
                withContext(Dispatchers.IO) {
                    f.pagerFragmentViewModel.delayForInitialDBLoad(f.mainActivityViewModel)

                    // キャッシュチェック
                    var relationship: Relationship? = loadRelationshipFromCacheFile(f)
                    // Only a cache miss reaches the API, so a cached relationship is used as it
                    // is. On the home profile tab or the user's own profile, a miss stays null.
                    if (relationship == null) {
                        if (f.viewModel.isHomeProfileTab.value == true || f.viewModel.isMe.value == true) {
                            // まだないが、自分分なのでリクエストをスキップする
                            logger.dd("no screenname (may be me?)")
                        } else {
                            // この場で結果を取得のみ
                            relationship = loadRelationshipViaAPI()
                        }
                    }

                    // relationship object を取得できたのでセット
                    logger.dd("loaded: $relationship")
                    // postValue is used because this runs on Dispatchers.IO. A null result is
                    // posted as well, replacing any earlier value.
                    f.viewModel.relationship.postValue(relationship)

                    relationship
                }
            }

            // The detector was captured when the coroutine began, before the delay and the load.
            if (accountChangeDetector.isAccountIdChanged()) {
                logger.dd("アカウント切替済みなので処理中断")
                // アカウントが変わったので何もせずに抜ける
                return@launch
            }
        }
    }
}
