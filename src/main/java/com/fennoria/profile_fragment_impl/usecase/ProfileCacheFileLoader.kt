/*
 * Loads the profile shown by the fragment's pane from its account cache file, and starts a network
 * reload when no usable cache exists. startAsync runs on the fragment's coroutine scope. It waits
 * briefly, then runs loadProfileCacheFile on Dispatchers.Default inside
 * FragmentCoroutineUtil.dbLoading. After that it either calls f.doReload or publishes the user to
 * the view model. A cached relationship is posted during the load. If the view model still holds
 * no relationship afterwards, RelationshipLoader fetches one through the API.
 */
package com.fennoria.profile_fragment_impl.usecase

import com.fennoria.core.util.AccountChangeDetector
import com.fennoria.domain.PaneInfo
import com.fennoria.profile_fragment_impl.ProfileFragment
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import twitter4j.Relationship
import twitter4j.TwitterException
import twitter4j.TwitterObjectFactory
import twitter4j.User

// プロフィール情報のキャッシュファイルを読み込む
class ProfileCacheFileLoader(
        private val f: ProfileFragment,
        private val mPaneInfo: PaneInfo
) {
    private val logger = f.logger

    fun startAsync() {
        val paneTitle = mPaneInfo.getDefaultPageTitle(f.requireContext())
        logger.dd("[$paneTitle] preparing..., job: ${f.jobStatus}")
        f.coroutineTarget.launch {
            // Created before the delay and load, so an account switch during either is caught by
            // the check after loading.
            val accountChangeDetector = AccountChangeDetector(f.accountProvider)
            logger.dd("[$paneTitle] delaying...")
            delay(300)
            logger.dd("[$paneTitle] start")
            val user = FragmentCoroutineUtil.dbLoading(
                    f.pagerFragmentViewModel,
                    {
                        logger.dd("キャンセルされた")
                    },
                    {
                        withContext(Dispatchers.Default) {
                            f.pagerFragmentViewModel.delayForInitialDBLoad(f.mainActivityViewModel)
                            loadProfileCacheFile()
                        }
                    })
            // If the account changed meanwhile, the result belongs to the old account and is
            // dropped, with no publish and no reload.
            if (accountChangeDetector.isAccountIdChanged()) return@launch

            if (user == null) {
                // cache not found: start reloading
                f.coroutineTarget.launch {
                    // The reload runs in a separate coroutine after a short pause, so this
                    // coroutine finishes first.
                    delay(100)
                    logger.dd("[$paneTitle] 自動ロード開始")
                    f.doReload()
                }
            } else {
                // The cached user is published before any relationship lookup, so the profile can
                // show while the API call is still pending.
                f.viewModel.user.value = user
                // cache found, but currently no relationship: load it via API
                if (f.viewModel.relationship.value == null) {
                    val relationship = RelationshipLoader(f, user.id).loadRelationshipViaAPI()
                    f.viewModel.relationship.postValue(relationship)
                }
            }
        }
    }

    // プロフィール情報のキャッシュ読み込み
    private fun loadProfileCacheFile(): User? {
        // No filename yields null, which sends startAsync down the reload path.
        val cacheFilename = f.getProfileCacheFilename(mPaneInfo)
        if (cacheFilename == null) {
            logger.dd("cannot get filename")
            return null
        }

        val userJson = f.accountCacheFileDataStore.loadAsString(cacheFilename)
        if (userJson == null) {
            // A missing or expired cache both return null here, and both trigger an automatic
            // reload.
            logger.dd("キャッシュファイルなしまたは期限切れ[$cacheFilename]")
            return null
        }
        logger.dd("loaded[$cacheFilename]")

        // readRelationship
        val relationshipCache: Relationship? = RelationshipLoader.loadRelationshipFromCacheFile(f)
        if (relationshipCache != null) {
            f.viewModel.relationship.postValue(relationshipCache)
        }

        // read user json
        var user: User? = null
        try {
            user = TwitterObjectFactory.createUser(userJson)
        } catch (e: TwitterException) {
            // A parse failure is only logged. The null result then leads to a fresh network load.
            logger.e(e)
        }
        return user
    }
}
