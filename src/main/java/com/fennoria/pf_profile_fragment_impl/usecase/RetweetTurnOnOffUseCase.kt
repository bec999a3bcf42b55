/*
 * Toggles whether the profile user's retweets are shown for the tab account: the retweet flag is
 * flipped on the server, the relationship is re-read and cached as JSON, and the no-retweets ID
 * list is updated. startAsync reports the result in a toast and, for a foreground activity,
 * refreshes the profile user and unread counts.
 */
package com.fennoria.pf_profile_fragment_impl.usecase

import android.widget.Toast
import com.fennoria.core.AppCache
import com.fennoria.pf_profile_fragment_impl.ProfileFragment
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.safeGetContext
import kotlinx.coroutines.delay
import twitter4j.Relationship
import twitter4j.Twitter
import twitter4j.TwitterObjectFactory

class RetweetTurnOnOffUseCase(
    private val f: ProfileFragment
) {
    private val logger = f.logger

    /**
     * Returns null with no request when the view model's relationship or the fragment's user is
     * missing.
     */
    private suspend fun doInBackgroundWithInstanceFragment(
        twitter: Twitter,
        fragment: ProfileFragment
    ): Relationship? {
        // バックグラウンド処理開始
        val fromCurrentRelationship = fragment.viewModel.relationship.value
        if (fromCurrentRelationship == null) {
            logger.ee("relationship is null")
            return null
        }
        if (fragment.user == null) {
            logger.ee("user is null")
            return null
        }
        val targetUserId = fragment.user?.id ?: return null

        // リツイート表示設定を反転して更新
        val enableDeviceNotification = fromCurrentRelationship.isSourceNotificationsEnabled
        // Only the retweet flag is inverted; the notification flag is sent back as it was. For
        // example, isSourceWantRetweets false yields retweets true, turning retweets on.
        val retweets = ! fromCurrentRelationship.isSourceWantRetweets
        fragment.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(
            null, "updateFriendship"
        ) {
            twitter.updateFriendship(targetUserId, enableDeviceNotification, retweets)
        }
        delay(100)
        // Read back from the server, not derived locally, so the cache and no-retweets list follow
        // the server's state.
        val relationship = fragment.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(
            null, "showFriendship"
        ) {
            twitter.showFriendship(fragment.tabAccountId.value, targetUserId)
        }
        val fileCacheKey = fragment.getRelationshipCacheFilename()
        val saveJSON = TwitterObjectFactory.getRawJSON(relationship)
        fragment.accountCacheFileDataStore.saveAsString(fileCacheKey, saveJSON)
        logger.dd("saved[$fileCacheKey], wantRetweets[${relationship.isSourceWantRetweets}]")
        // The no-retweets list mirrors the read-back flag: wanting retweets removes the target ID,
        // not wanting them adds it, and saveBlocking then persists the list.
        val noRetweetsIdsRepository = AppCache.getNoRetweetsIdsRepository(fragment.tabAccountId)
        if (relationship.isSourceWantRetweets) {
            noRetweetsIdsRepository.remove(relationship.targetUserId)
        } else {
            noRetweetsIdsRepository.add(relationship.targetUserId)
        }
        noRetweetsIdsRepository.saveBlocking()
        return relationship
    }

    suspend fun startAsync() {

        val relationship = FragmentCoroutineUtil.runWithTwitterInstanceFragment(f, null) {
            doInBackgroundWithInstanceFragment(it, f)
        }
        val context = f.safeGetContext() ?: return
        if (relationship == null) {
            Toast.makeText(context, R.string.common_failed_message, Toast.LENGTH_SHORT).show()
        } else {
            // 完了
            val screenName = f.paneInfo.param.screenName
            // The message uses the relationship held before the update: if it wanted retweets, the
            // toggle hid them, so hide_retweet_done is shown.
            val saying = when (f.viewModel.relationship.value?.isSourceWantRetweets == true) {
                true -> R.string.hide_retweet_done
                false -> R.string.show_retweet_done
            }
            val message = context.getString(saying, screenName?.rawValue)
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            f.viewModel.relationship.value = relationship

            // Outside the foreground, the user refresh and unread-count update are skipped.
            if (f.fennoRiaActivity?.mIsForeground == true) {
                // フォアグラウンドなのでそのまま処理続行
            } else {
                // バックグラウンドなので重い処理を抑制する
                logger.ww("バックグラウンドなので終了する")
                return
            }
            f.viewModel.user.value = f.viewModel.user.value
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }
}
