/*
 * Bookmarks and unbookmarks a tweet from a timeline screen. Both public entry points swap a
 * retweet for its original status and pass no account, so the action runs for the tab's account.
 * Each action returns early while another job runs. Otherwise it launches a coroutine that checks
 * the OAuth2 token, runs the use case under a loading indicator, yields, and reports through the
 * activity view model. A bookmark on the home deck that has no bookmark pane prompts to add one,
 * and unbookmarking for the shown account also removes the row from the bookmark tab's stored
 * data.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import android.content.DialogInterface
import android.widget.Toast
import com.fennoria.core.DeckFactory
import com.fennoria.core.PaneInfoImpl
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.domain.TPAccount
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.usecase.BookmarkActionUseCase
import com.fennoria.timeline_fragment_impl.timeline.usecase.UnbookmarkActionUseCase
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.timeline_fragment_impl.util.FragmentUtil
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.yield
import twitter4j.Status

class BookmarkPresenter(f: TimelineFragment) {
    private val timelineFragment = f
    val logger: MyLogger by lazy { timelineFragment.logger }

    private fun removeFromBookmarkTab(statusId: Long) {
        // Observers of bookmarkDataRemoved get the status id before the stored record is deleted,
        // so they are notified even when the deletion below is skipped.
        timelineFragment.mainActivityViewModel.bookmarkDataRemoved.value = statusId
        // ブックマークタブのDBからも削除する
        val accountIdWIN = timelineFragment.accountProvider.mainAccountId
        val bookmarkTabKey = PaneInfoImpl(PaneType.TW_BOOKMARK).tabKey
        // With no tab key for the bookmark pane type, this logs an error and leaves the stored row
        // in place.
        if (bookmarkTabKey == null) {
            timelineFragment.logger.ee("tabKey is null")
            return
        }
        timelineFragment.tabDataStore.deleteStatusRecord(
            accountIdWIN.withTwitterInstance,
            bookmarkTabKey, statusId, RowType.STATUS
        )
        timelineFragment.logger.dd("removed status in db")
    }

    private fun showConfirmToAddBookmarkTab() {
        val builder = MyAlertDialog.Builder(timelineFragment.activity)
        builder.setMessage("ブックマークタブを追加しますか？")
        // Choosing Yes inserts the bookmark pane after the like pane, saves the deck when it is
        // home, then restarts the activity at the current page.
        builder.setPositiveButton(R.string.common_yes) { _: DialogInterface, _: Int ->
            DeckFactory.addBookmarkTabAfterLikeTab(timelineFragment.mainActivityViewModel.deck)
            timelineFragment.mainActivityViewModel.saveDeckIfHome()
            val activity = timelineFragment.requireActivity()
            SharedUtil.doRestartFennoRiaActivity(activity, timelineFragment.mainActivityViewModel.currentPage.value)
        }
        builder.setNegativeButton(R.string.common_no, null)
        val tabAccountScreenNameWIN = timelineFragment.pagerFragmentViewModel.tabAccountScreenNameWIN
        builder.setTitle("@" + tabAccountScreenNameWIN?.stripTwitterInstance)
        // The !! requires tabAccountScreenNameWIN to be set at this point and throws otherwise.
        FragmentUtil.createDialogAndShowDialogWithUserIcon(builder, tabAccountScreenNameWIN!!, timelineFragment)
    }

    private fun startBookmark(targetStatus: Status, account: TPAccount?) {
        // Only one job runs at a time. A second request shows a toast and launches nothing.
        if (timelineFragment.pagerFragmentViewModel.isCurrentJobRunning) {
            Toast.makeText(timelineFragment.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        timelineFragment.coroutineTarget.launch {
            // A null account falls back to the tab's account. The public entry points always pass
            // null, so they always use the tab's account.
            val accountIdWIN = account?.accountIdWIN ?: timelineFragment.tabAccountIdWIN

            // 認証確認
            FragmentCoroutineUtil.runWithOAuth2TokenCheck(timelineFragment) {
                // ネットワーク処理
                val resultType = FragmentCoroutineUtil.networkLoading(timelineFragment) {
                    BookmarkActionUseCase(timelineFragment.pagerFragmentViewModel, targetStatus, accountIdWIN.accountId)
                        .startAsync()
                }

                // yield is a cancellation point after the network call, so a cancelled coroutine
                // skips the messages and UI updates below.
                yield()

                // 成功時の処理
                if (resultType.type != BookmarkActionUseCase.ResultType.Bookmarked) {
                    return@runWithOAuth2TokenCheck
                }

                timelineFragment.mainActivityViewModel.showSnackbarOrToastWithAccountId(accountIdWIN, R.string.bookmarked_message)
                timelineFragment.mainActivityViewModel.unreadCountUpdated.call()

                // ブックマークタブが無ければ追加確認
                val mainActivityViewModel = timelineFragment.mainActivityViewModel
                if (mainActivityViewModel.isHome) {
                    // The first pane of type TW_BOOKMARK in the deck counts as the bookmark tab.
                    // If there is none, the user is asked to add one.
                    val bookmarkTab = mainActivityViewModel.deckValue.firstOrNull { pane -> pane.type == PaneType.TW_BOOKMARK }
                    if (bookmarkTab == null) {
                        showConfirmToAddBookmarkTab() // ブックマークタブを追加するか確認
                    }
                }
            }
        }
    }

    private fun startUnbookmark(targetStatus: Status, account: TPAccount?) {
        if (timelineFragment.pagerFragmentViewModel.isCurrentJobRunning) {
            Toast.makeText(timelineFragment.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        timelineFragment.coroutineTarget.launch {
            val accountIdWIN = account?.accountIdWIN ?: timelineFragment.tabAccountIdWIN

            // 認証確認
            FragmentCoroutineUtil.runWithOAuth2TokenCheck(timelineFragment) {
                // ネットワーク処理
                FragmentCoroutineUtil.networkLoading(timelineFragment) {
                    UnbookmarkActionUseCase(timelineFragment.pagerFragmentViewModel, targetStatus, accountIdWIN.accountId)
                        .startAsync()
                }

                yield()

                timelineFragment.mainActivityViewModel.showSnackbarOrToastWithAccountId(accountIdWIN, R.string.unbookmarked_message)

                // 表示中のアカウントの場合はブックマークを削除
                val targetAccountIdWIN = accountIdWIN
                val accountIdWIN2 = timelineFragment.tabAccountIdWIN
                // The stored bookmark row is removed only when the action's account equals the
                // account of the tab being shown.
                if (targetAccountIdWIN == accountIdWIN2) {
                    // ブックマークタブから削除する
                    removeFromBookmarkTab(targetStatus.id)
                }

                // リスト表示更新
                timelineFragment.viewModel.notifyListDataChanged()

                timelineFragment.mainActivityViewModel.unreadCountUpdated.call()
            }
        }
    }

    fun bookmarkWithConfirmDialogIfNeeded(status: Status) {
        // For a retweet this targets the retweeted original, so the bookmark is set on the source
        // tweet and not on the retweet wrapper.
        val targetStatus = status.getRetweetedStatusOrStatus()
        startBookmark(targetStatus, null)
    }

    fun unbookmarkWithConfirmDialogIfNeeded(status: Status) {
        val targetStatus = status.getRetweetedStatusOrStatus()
        startUnbookmark(targetStatus, null)
    }
}
