/*
 * Turns a tap or long tap on a timeline row into a configured action when the touch lands in the
 * left or right quarter of the row's usable width. doTapEx measures the row, compares the
 * fragment's last recorded touch X with the two edge zones and reads the action from shared
 * preferences under a key chosen by side and tap length. doAction checks that the action is
 * available in this edition and passes it to a presenter or use case built on the spot around the
 * same fragment. Both return true when the tap counts as handled and false to leave it unhandled.
 */
package com.fennoria.timeline_fragment_impl.timeline

import android.view.View
import android.widget.Toast
import com.fennoria.common.util.PrefUtil
import com.fennoria.core.presenter.OpenOfficialAppPresenter
import com.fennoria.core.util.TapExUtil
import com.fennoria.domain.PaneType
import com.fennoria.domain.TapExAction
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.inline_translation.InlineTranslationPresenter
import com.fennoria.timeline_fragment_impl.timeline.presenter.BookmarkPresenter
import com.fennoria.timeline_fragment_impl.timeline.presenter.LikePresenter
import com.fennoria.timeline_fragment_impl.timeline.presenter.ReplyPresenter
import com.fennoria.timeline_fragment_impl.timeline.presenter.RetweetPresenter
import com.fennoria.timeline_fragment_impl.timeline.presenter.ShowUserTimelinePresenter
import com.fennoria.timeline_fragment_impl.timeline.usecase.QuoteUnofficialRTUseCase
import com.fennoria.timeline_fragment_impl.timeline.usecase.SearchAroundTweetsUseCase
import com.fennoria.timeline_fragment_impl.timeline.usecase.SelectCopyContentUseCase
import com.fennoria.timeline_fragment_impl.timeline.usecase.ShareTweetUseCase
import com.fennoria.timeline_fragment_impl.timeline.usecase.ShowConversationUseCase
import twitter4j.Status
import twitter4j.User

class TimelineTapExHelper(private val fragment: TimelineFragment) {

    private val logger = fragment.logger

    /**
     * statusAny receives doTapEx's data and status the status passed with it. The retweet state,
     * unretweet, like, bookmark and around-search use statusAny, while the other actions use
     * status. Returns false only for NONE, ADD_EMOJI_REACTION and unavailable actions, and true
     * everywhere else even when nothing visible happens.
     */
    private fun doAction(action: TapExAction, statusAny: Status, status: Status, user: User?): Boolean {
        logger.dd("actionId[$action]")
        val activity = fragment.activity
        val tabAccountId = fragment.tabAccountId
        // Computed before the availability check from statusAny and the tab's account, though only
        // the RETWEET branch reads it.
        val retweetedByMe: Boolean = Twitter4JUtil.isRetweetedByMe(statusAny, tabAccountId)
        // Availability depends on both the action and whether this is the search edition, and a
        // rejected action returns false like NONE.
        if (!TapExUtil.isAvailable(action, fragment.mainActivityViewModel.isSearchEdition)) {
            logger.dd("使用不可なので処理なし")
            return false
        }
        when (action) {
            TapExAction.NONE -> return false
            TapExAction.REPLY -> {
                ReplyPresenter(fragment).replyAll(status, user)
                return true
            }
            TapExAction.RETWEET -> {
                // A null user skips the whole branch but still returns true, so the tap is
                // swallowed with no feedback.
                if (user != null) {
                    if (user.isProtected) {
                        Toast.makeText(
                            activity,
                            R.string.cannot_retweet_protected_user_tweet,
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        // If this account has not retweeted the row yet, it retweets status, with
                        // a dialog only if needed. Otherwise it always asks before unretweeting
                        // statusAny.
                        if (!retweetedByMe) {
                            RetweetPresenter(fragment).retweetWithConfirmDialogIfNeeded(status)
                        } else {
                            RetweetPresenter(fragment).unretweetWithConfirmDialog(statusAny)
                        }
                    }
                }
                return true
            }
            TapExAction.UNOFFICIAL_RT -> {
                // The same null-user and protected-user rules as RETWEET apply before quoting.
                if (user != null) {
                    if (user.isProtected) {
                        Toast.makeText(
                            activity,
                            R.string.cannot_retweet_protected_user_tweet,
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        QuoteUnofficialRTUseCase(fragment).quoteTweetOrUnofficialRetweet(status, user)
                    }
                }
                return true
            }
            TapExAction.CREATE_FAVORITE -> {
                // The liked state is read from status, but the like or unlike is sent for
                // statusAny.
                if (!status.isFavorited) {
                    LikePresenter(fragment).likeWithConfirmDialogIfNeeded(statusAny)
                } else {
                    LikePresenter(fragment).unlikeWithConfirmDialogIfNeeded(statusAny)
                }
                return true
            }
            TapExAction.SHOW_PROFILE -> {
                ShowUserTimelinePresenter(fragment).showUserTimeline(user, true)
                return true
            }
            TapExAction.SHOW_TIMELINE -> {
                ShowUserTimelinePresenter(fragment).showUserTimeline(user, false)
                return true
            }
            TapExAction.SET_COLOR_LABEL -> {
                // Without a FennoRia activity or a user, the tap is consumed and no dialog is shown.
                val fennoRiaActivity = fragment.fennoRiaActivity ?: return true
                fennoRiaActivity.mainUseCaseProvider.showColorLabelSettingDialog(fennoRiaActivity, user ?: return true)
                return true
            }
            TapExAction.SHARE_TWEET -> {
                ShareTweetUseCase(fragment).share(status)
                return true
            }
            TapExAction.SHOW_CONVERSATION -> {
                ShowConversationUseCase(fragment).showConversation(status, false)
                return true
            }
            TapExAction.COPY -> {
                SelectCopyContentUseCase(fragment).selectCopyContent(status, user)
                return true
            }
            TapExAction.TRANSLATE -> {
                InlineTranslationPresenter(fragment).translateStatusOrAppTranslationWithConfirm(status)
                return true
            }
            TapExAction.SEARCH_AROUND_TWEETS -> {
                // Two separate use case instances: the first gathers the target from statusAny and
                // user, and the second starts the search with it.
                val searchTarget = SearchAroundTweetsUseCase(fragment).gatherAroundSearchTarget(statusAny, user)
                SearchAroundTweetsUseCase(fragment).startSearch(searchTarget)
                return true
            }
            TapExAction.OPEN_OFFICIAL_TWITTER_APP -> {
                OpenOfficialAppPresenter(fragment.requireActivity(), fragment.logger).openTwitterAppWithConfirm(status)
                return true
            }
            TapExAction.ADD_BOOKMARK -> {
                // As in the tap menu, the bookmark tab removes and every other pane adds.
                if (fragment.paneType == PaneType.TW_BOOKMARK) {
                    BookmarkPresenter(fragment).unbookmarkWithConfirmDialogIfNeeded(statusAny)
                } else {
                    BookmarkPresenter(fragment).bookmarkWithConfirmDialogIfNeeded(statusAny)
                }
                return true
            }
            // Emoji reactions exist only on Mastodon rows, so on a tweet the tap falls through.
            TapExAction.ADD_EMOJI_REACTION -> return false
            // INVALID only logs a warning, yet it still consumes the tap.
            TapExAction.INVALID -> {
                logger.w("nothing(invalid)")
                return true
            }
        }
    }

    // 画面の左右にタップしたら、その位置に応じて動作するかどうかを判定
    //  * @return true:タップイベント処理した、false:タップイベント無視
    fun doTapEx(view: View?, data: Status, status: Status, user: User?, isLongTap: Boolean): Boolean {
        // With no row view there is no geometry to measure, so the tap is not handled.
        view ?: return false
        val areaWidth: Float
        val tappedAreaStartX: Float
        tappedAreaStartX = view.left.toFloat()
        areaWidth = view.width.toFloat()
        val areaEndX = tappedAreaStartX + areaWidth
        // If the row contains a thumb_image view, the usable area starts at that view's right edge
        // (left + width); otherwise it starts at the row's left.
        val adjustedTappedAreaStartX =
            view.findViewById<View>(R.id.thumb_image)?.run { (left + width).toFloat() } ?: tappedAreaStartX
        // Example: a row at left 0 with width 1000 and a thumbnail at left 16 with width 84 gives
        // start 100, end 1000 and usable width 900.
        val adjustedAreaWidth = areaEndX - adjustedTappedAreaStartX
        // The X comes from the fragment's last recorded RecyclerView touch, not from this view.
        val tappedTouchX = fragment.mLastRecyclerViewTouchX
        when {
            // The left zone is the first quarter of the usable width with both ends inclusive,
            // which in the example is 100 to 325.
            adjustedTappedAreaStartX <= tappedTouchX && tappedTouchX <= adjustedTappedAreaStartX + adjustedAreaWidth / 4f -> {
                logger.d("TL tap ex: LEFT AREA")
                // Long taps use their own key. With nothing stored the value defaults to NONE's
                // raw value, which doAction answers with false.
                return doAction(
                    TapExAction.fromInt(
                        PrefUtil.getSharedPreferences().getInt(
                            if (isLongTap) "TapExActionLeftLong" else "TapExActionLeft",
                            TapExAction.NONE.rawValue
                        )
                    ),
                    data, status, user
                )
            }
            // The right zone is the last quarter measured back from the end, so 775 to 1000 in the
            // example, and a touch at 500 hits neither zone.
            areaEndX - adjustedAreaWidth / 4f <= tappedTouchX && tappedTouchX <= areaEndX -> {
                logger.d("TL tap ex: RIGHT AREA")
                return doAction(
                    TapExAction.fromInt(
                        PrefUtil.getSharedPreferences().getInt(
                            if (isLongTap) "TapExActionRightLong" else "TapExActionRight",
                            TapExAction.NONE.rawValue
                        )
                    ),
                    data, status, user
                )
            }
        }
        // Touches in the middle, or left of the usable start, are not handled.
        return false
    }

}
