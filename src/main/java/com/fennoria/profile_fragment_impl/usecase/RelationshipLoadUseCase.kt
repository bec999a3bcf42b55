/*
 * Loads the relationship between the tab's account and a target user for the profile screen and
 * posts it to the view model's relationship LiveData. The cached JSON file is tried first, and the
 * Twitter API is used only when no cache entry exists and the profile is neither the home profile
 * tab nor the user's own. startAsync runs the work in the view model scope after a 300 ms delay
 * and the initial DB load, on the IO dispatcher inside FragmentCoroutineUtil.dbLoading. The API
 * path writes raw JSON to the same file the companion reader parses. It then compares the result
 * with the in-memory follow/follower ids and forces a reload when they disagree.
 */
package com.fennoria.profile_fragment_impl.usecase

import androidx.lifecycle.viewModelScope

import com.fennoria.core.AppCache
import com.fennoria.core.util.AccountChangeDetector
import com.fennoria.main_usecase_api.MainUseCaseProvider
import com.fennoria.profile_fragment_impl.ProfileFragment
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

/**
 * プロフィール表示に必要なリレーションシップを読み込む
 */
class RelationshipLoadUseCase(
    val f: ProfileFragment,
    private val targetUserId: Long
) {
    private val logger: MyLogger = f.logger
    private val mainUseCaseProvider: MainUseCaseProvider by f.inject()

    fun startAsync() {
        logger.dd("preparing..., job: ${f.jobStatus}")
        f.viewModel.viewModelScope.launch {
            // Created before the delays, so the check after loading compares against the account
            // that was active when the coroutine started.
            val accountChangeDetector = AccountChangeDetector(f.accountProvider)

            logger.dd("delaying...")
            delay(300)

            logger.dd("start")

            FragmentCoroutineUtil.dbLoading(f.pagerFragmentViewModel,
                { logger.dd("キャンセルされた") }) {
                withContext(Dispatchers.IO) {
                    // 1. DB読み込み待機
                    f.pagerFragmentViewModel.delayForInitialDBLoad(f.mainActivityViewModel)

                    // 2. キャッシュ読み込み
                    var result = loadRelationshipFromCacheFile(f)

                    // 3. ネットワークで読み込み
                    if (result == null) {
                        // The LiveData values are nullable, so comparing with true treats an unset
                        // value as false and lets the API call go ahead.
                        if (f.viewModel.isHomeProfileTab.value == true || f.viewModel.isMe.value == true) {
                            logger.dd("no screenname (may be me?)")
                        } else {
                            result = loadRelationshipViaAPI()
                        }
                    }
                    logger.dd("loaded: $result")
                    // postValue is used because this runs on an IO thread. A null result is posted
                    // too, when the cache is empty and the API is skipped or fails.
                    f.viewModel.relationship.postValue(result)
                    result
                }
            }

            if (accountChangeDetector.isAccountIdChanged()) {
                logger.dd("アカウント切替済みなので処理中断")
                return@launch
            }
        }
    }

    /**
     * Returns null when the pane has no screen name, when that name is the tab account's own, or
     * when the network request throws TwitterException.
     */
    suspend fun loadRelationshipViaAPI(): Relationship? {
        // ユーザ名がない場合
        val screenName = f.paneInfo.param.screenName?.withTwitterInstance ?: run {
            logger.dd("${MyLog.callerMethodName} : no screenname (may be me?)")
            return null
        }
        if (screenName == f.pagerFragmentViewModel.tabAccountScreenNameWIN) {
            logger.dd("${MyLog.callerMethodName} : no screenname (may be me?)")
            return null
        }

        // 1. ネットワーク経由で取得・保存
        val relationship = try {
            CoroutineUtil.withNetworkContext {
                val twitter = Twitter4JUtil.getTwitterInstance(f.tabAccountId)
                // リレーションシップを取得
                logger.dd("get target relationship")
                // The showFriendship request runs inside lastTwitterRequestDelegate.withProfile
                // under the label "showFriendship". It uses the tab account as source and
                // targetUserId as target.
                val relationship = f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(
                    null, "showFriendship"
                ) {
                    twitter.showFriendship(f.tabAccountId.value, targetUserId)
                }
                logger.dd("relationship => [$relationship]")
                // save to cache
                val filename = f.relationshipCacheFilename
                // Stores the raw JSON so that loadRelationshipFromCacheFile can rebuild the object
                // with createRelationship on the next load.
                f.accountCacheFileDataStore.saveAsString(filename, TwitterObjectFactory.getRawJSON(relationship))
                logger.dd("saved[$filename], wantRetweets[${relationship.isSourceWantRetweets}]")
                relationship // return to outer scope
            }
        } catch (e: TwitterException) {
            logger.ee(e)
            return null
        }

        // 2. メイン表示
        try {
            // This step runs on the main thread because it signals unreadCountUpdated and may
            // launch the follow-id reload.
            withContext(Dispatchers.Main) {
                logger.dd("relationship loaded, wantRetweets[${relationship.isSourceWantRetweets}]")
                f.mainActivityViewModel.unreadCountUpdated.call()
                loadFollowFollowerIdsIfChanged(f, relationship)
            }
        } catch (e: TwitterException) {
            logger.ee(e)
            return null
        }

        return relationship
    }

    private fun loadFollowFollowerIdsIfChanged(fragment: ProfileFragment, relationship: Relationship) {
        val accountId = fragment.tabAccountId
        val followRepo = AppCache.getFollowFollowerIdsRepository(accountId)
        val otherUserId = relationship.targetUserId

        logger.dd(
            "source user id[${relationship.sourceUserId}:$accountId] target user id[${relationship.targetUserId}] " +
                    "following[${relationship.isSourceFollowingTarget}:${followRepo.isFollowing(otherUserId)}] " +
                    "followed[${relationship.isSourceFollowedByTarget}:${followRepo.isFollowed(otherUserId)}]"
        )
        // A reload is triggered if any of three checks disagree. For example, the API may report
        // that the source follows the target while the repository's isFollowing says it does not.
        // A reload is also triggered when the relationship's source is not the tab account.
        if (relationship.sourceUserId != accountId.value ||
            relationship.isSourceFollowingTarget != followRepo.isFollowing(otherUserId) ||
            relationship.isSourceFollowedByTarget != followRepo.isFollowed(otherUserId)
        ) {
            // 内部キャッシュと異なるので取り直し
            logger.dd("フォロー・フォロワー関係が内部一覧と異なるので強制リロードします")
            fragment.viewModel.viewModelScope.launch {
                // The call is launched in a separate coroutine, so this method returns without
                // waiting for the follow/follower ids to reload.
                mainUseCaseProvider.autoLoadFollowFollowerIdsAsync(fragment.fennoRiaActivity!!, true)
            }
        }
    }

    companion object {
        /**
         * Reads only the local cache file and never touches the network. It returns null when the
         * file is missing or its JSON cannot be parsed into a Relationship.
         */
        fun loadRelationshipFromCacheFile(f: ProfileFragment): Relationship? {
            val filename = f.relationshipCacheFilename
            MyLog.dd("start[$filename]")
            return f.accountCacheFileDataStore.loadAsString(filename)?.let { json ->
                try {
                    TwitterObjectFactory.createRelationship(json).also {
                        MyLog.dd("loaded, wantRetweets[${it.isSourceWantRetweets}]")
                    }
                } catch (e: TwitterException) {
                    MyLog.e(e)
                    null
                }
            }
        }
    }
}
