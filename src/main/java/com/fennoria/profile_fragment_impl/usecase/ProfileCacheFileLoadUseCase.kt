/*
 * Restores a profile screen from a cached JSON file and falls back to a network reload when the
 * cache can't be used. startAsync launches a coroutine on the fragment that waits, then reads the
 * file off the main thread through FragmentCoroutineUtil.dbLoading. It then either puts the user
 * into the view model or schedules doReload. loadProfileCacheFile also posts any cached
 * relationship. startAsync fetches the relationship through the API only when none is set yet.
 * Results are dropped if the account changed during the load.
 */
package com.fennoria.profile_fragment_impl.usecase

import com.fennoria.core.util.AccountChangeDetector
import com.fennoria.domain.PaneInfo
import com.fennoria.profile_fragment_impl.ProfileFragment
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil

import jp.quasatro.util.MyLogger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import twitter4j.TwitterException
import twitter4j.TwitterObjectFactory
import twitter4j.User

class ProfileCacheFileLoadUseCase(private val f: ProfileFragment, private val mPaneInfo: PaneInfo) {
    private val logger: MyLogger = f.logger

    fun startAsync() {
        val screenName = mPaneInfo.getDefaultPageTitle(f.requireContext())
        logger.dd("[$screenName] preparing..., job: ${f.jobStatus}")
        f.coroutineTarget.launch {
            // Created before any delay, so it captures the account active at launch for the check
            // after loading.
            val accountChangeDetector = AccountChangeDetector(f.accountProvider)
            logger.dd("[$screenName] delaying...")
            delay(300)
            logger.dd("[$screenName] start")

            val user = FragmentCoroutineUtil.dbLoading(
                f.pagerFragmentViewModel,
                { logger.dd("キャンセルされた") },
                {
                    // The file read and JSON parse run on Dispatchers.Default, keeping them off
                    // the main thread.
                    withContext(Dispatchers.Default) {
                        // データロード（遅延処理）
                        f.pagerFragmentViewModel.delayForInitialDBLoad(f.mainActivityViewModel)

                        loadProfileCacheFile()
                    }
                }
            )
            // If the account switched while loading, the result is discarded so another account's
            // profile is not shown.
            if (accountChangeDetector.isAccountIdChanged) return@launch

            if (user == null) {
                // キャッシュが無いか期限切れなので取得
                f.coroutineTarget.launch {
                    // The reload runs in its own coroutine after a further 100 ms.
                    delay(100)
                    logger.dd("[$screenName] 自動ロード開始")
                    f.doReload()
                }
            } else {
                // キャッシュファイルから復元
                f.viewModel.user.value = user
                // A relationship may already be set, either from the cache file or from earlier.
                if (f.viewModel.relationship.value == null) {
                    // リレーション情報が無ければ読み込む
                    val relationship = RelationshipLoadUseCase(f, user.id).loadRelationshipViaAPI()
                    f.viewModel.relationship.postValue(relationship)
                }
            }
        }
    }

    // プロフィールキャッシュファイルの取得
    private fun loadProfileCacheFile(): User? {
        // ファイルパス取得
        val profileCacheFile = f.getProfileCacheFilename(mPaneInfo)
        // A null filename is reported as a null user, which the caller treats like a missing cache
        // and reloads.
        if (profileCacheFile == null) {
            logger.dd("cannot get filename")
            return null
        }

        // ファイルの存在チェック
        val profileJson = f.accountCacheFileDataStore.loadAsString(profileCacheFile)
        // Null from the data store is treated as missing or expired.
        if (profileJson == null) {
            logger.dd("キャッシュファイルなしまたは期限切れ[$profileCacheFile]")
            return null
        } else {
            logger.dd("loaded[$profileCacheFile]")
        }

        // リレーション情報読み込み
        RelationshipLoadUseCase.loadRelationshipFromCacheFile(f)?.also {
            f.viewModel.relationship.postValue(it)
        }

        // プロフィール情報構築
        return try {
            TwitterObjectFactory.createUser(profileJson)
        } catch (e: TwitterException) {
            logger.e(e)
            null
        }
    }
}
