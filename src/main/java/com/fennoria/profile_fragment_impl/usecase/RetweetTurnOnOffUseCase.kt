/*
 * Toggles whether retweets from the profile's user are shown to the tab account, then brings local
 * state in line with the server. The background step flips the want-retweets flag, keeps the
 * device-notification flag, and re-reads the relationship. It then rewrites the relationship cache
 * file and updates the no-retweets id set. startAsync runs that step with a Twitter instance,
 * shows a toast, and stores the new relationship in the view model. Only while the activity is in
 * the foreground does it also refresh the user and signal an unread-count update.
 */
package com.fennoria.profile_fragment_impl.usecase

import android.widget.Toast
import com.fennoria.core.AppCache
import com.fennoria.profile_fragment_impl.ProfileFragment
import com.fennoria.shared_core.util.safeGetContext
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.delay
import twitter4j.Relationship
import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.TwitterObjectFactory

class RetweetTurnOnOffUseCase(private val f: ProfileFragment) {

    private val logger: MyLogger = f.logger

    @Throws(TwitterException::class)
    private suspend fun doInBackgroundWithInstanceFragment(twitter: Twitter, fragment: ProfileFragment): Relationship? {
        // Null here, or a missing user below, ends the step with null, which startAsync reports as
        // a failure toast.
        val relationship = fragment.viewModel.relationship.value as Relationship?
        if (relationship == null) {
            logger.ee("relationship is null")
            return null
        }
        if (fragment.user == null) {
            logger.ee("user is null")
            return null
        }

        val targetUserId: Long = fragment.user?.id ?: return null

        val enableDeviceNotification: Boolean = relationship.isSourceNotificationsEnabled
        // Inverts the current flag: wantRetweets true sends false, hiding retweets; notifications
        // are resent unchanged.
        val retweets: Boolean                 = !relationship.isSourceWantRetweets

        fragment.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(null, "updateFriendship") {
            twitter.updateFriendship(targetUserId, enableDeviceNotification, retweets)
        }

        delay(100)

        // リレーション取得しなおす
        val newRelationship = fragment.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(null, "showFriendship") {
            twitter.showFriendship(fragment.tabAccountId.value, targetUserId)
        } as Relationship

        // キャッシュ保存しなおす
        val fileName = fragment.relationshipCacheFilename
        // The raw JSON of the re-read relationship is cached, not the requested values.
        val jsonString = TwitterObjectFactory.getRawJSON(newRelationship)
        fragment.accountCacheFileDataStore.saveAsString(fileName, jsonString)
        logger.dd("saved[$fileName], wantRetweets[${newRelationship.isSourceWantRetweets}]")

        val noRetweetsIdsRepository = AppCache.getNoRetweetsIdsRepository(fragment.tabAccountId)
        // Uses the server's answer rather than the requested flag, so the id set matches what was
        // actually applied.
        if (newRelationship.isSourceWantRetweets) {
            noRetweetsIdsRepository.remove(newRelationship.targetUserId)
        } else {
            noRetweetsIdsRepository.add(newRelationship.targetUserId)
        }
        // Persists the set before returning, so it is saved before startAsync updates the UI.
        noRetweetsIdsRepository.saveBlocking()

        return newRelationship
    }

    suspend fun startAsync() {

        val newRelationship = FragmentCoroutineUtil.runWithTwitterInstanceFragment(f, null) { twitter ->
            doInBackgroundWithInstanceFragment(twitter, f)
        }

        val activity = f.safeGetContext() ?: return

        if (newRelationship == null) {
            Toast.makeText(activity, R.string.common_failed_message, Toast.LENGTH_SHORT).show()
            return
        }

        val screenName = f.paneInfo.param.screenName

        // Read before the view model is replaced below: an old value of wantRetweets true means
        // retweets are now hidden, so the hide message is chosen.
        val currentRelationship = f.viewModel.relationship.value as Relationship?
        val message = when {
            currentRelationship?.isSourceWantRetweets == true -> {
                // want retweets
                activity.getString(R.string.hide_retweet_done, screenName?.screenName)
            }

            else -> {
                // don't want retweets
                activity.getString(R.string.show_retweet_done, screenName?.screenName)
            }
        }

        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()

        // Stored even in the background; only the refresh steps below are skipped.
        f.viewModel.relationship.value = newRelationship

        if (f.fennoRiaActivity?.mIsForeground != true) {
            // バックグラウンドの場合
            logger.ww("バックグラウンドなので終了する")
            return
        }

        // 設定反映
        f.viewModel.user.value = f.viewModel.user.value
        f.mainActivityViewModel.unreadCountUpdated.call()
    }
}
