/*
 * Deletes a tweet after the user confirms, then updates the local data and screen. deleteTweet
 * opens a yes/no dialog, and the pager's running-job flag is checked before the dialog opens and
 * again on "yes". doDeleteTweet launches a coroutine in the fragment's context and calls
 * destroyStatus on the IO dispatcher, wrapped in the network-loading helper. A not-found reply
 * counts as already deleted, so the database is still updated. After that, a toast is shown, the
 * status is removed from the list data, the list is refreshed and an unread-count update is
 * requested.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import android.widget.Toast
import com.fennoria.db_api.listdata.ListData
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import twitter4j.Status
import twitter4j.TwitterException

class DeleteTweetUseCase(private val f: TimelineFragment) {
    private val logger: MyLogger = f.logger

    private fun doDeleteTweet(status: Status) {
        f.launch(f.coroutineContext) {
            try {
                // alreadyDeleted is the lambda's Boolean: false when the API delete succeeded,
                // true when the server reported the status as not found.
                val alreadyDeleted = FragmentCoroutineUtil.networkLoading(f) {
                    withContext(Dispatchers.IO) {
                        try {
                            val twitter = Twitter4JUtil.getTwitterInstance(f.tabAccountId)
                            val updatedStatus = f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile("/twitter/Delete", "destroyStatus") {
                                twitter.destroyStatus(status.id)
                            }
                            // The status returned by destroyStatus is saved here, not the one
                            // passed in.
                            f.viewModel.saveToDatabaseForDeleteAction(updatedStatus)
                            false
                        } catch (e: TwitterException) {
                            if (e.resourceNotFound()) {
                                // 既に削除済みのため、DB削除のみ実行
                                f.viewModel.saveToDatabaseForDeleteAction(status)
                                true
                            } else {
                                // A rethrown error skips the toast and the timeline update and
                                // ends in the outer catch.
                                throw e
                            }
                        }
                    }
                }
                logger.dd("deleted [$alreadyDeleted]")
                // When activity is null no toast is shown, but the timeline steps below still run.
                f.activity?.run {
                    Toast.makeText(this, if (alreadyDeleted) {
                        R.string.already_deleted_message
                    } else {
                        R.string.deleted_message
                    }, Toast.LENGTH_SHORT).show()
                }

                // This runs back in the fragment's coroutine context after withContext returns.
                reflectToTimeline(f, status.id)

                // 未読カウント更新を依頼する
                f.mainActivityViewModel.unreadCountUpdated.call()

            } catch (e: Throwable) {
                // Every failure from the block lands here and goes to the shared error-message
                // helper.
                FragmentCoroutineUtil.showCommonTwitterErrorMessageIfFragmentAlive(f, e)
            }
        }
    }

    /**
     * The list data is changed before notifyListDataChanged, so the redraw already sees the status
     * removed.
     */
    private fun reflectToTimeline(fragment: TimelineFragment, statusId: Long) {
        // リストデータから、ステータス/RTを消す
        fragment.viewModel.deleteStatus(statusId, ListData.Type.STATUS)

        // 画面に反映する
        fragment.viewModel.notifyListDataChanged()
    }

    fun deleteTweet(status: Status) {
        // タスクが動作中ならスルーする
        if (f.pagerFragmentViewModel.isCurrentJobRunning) {
            Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        // Nothing is deleted unless the positive button is pressed; the negative button only
        // closes the dialog.
        MyAlertDialog.Builder(f.activity)
                .setMessage(R.string.delete_confirm_message)

                .setPositiveButton(R.string.common_yes) { _, _ ->
                    // タスクが動作中ならスルーする
                    if (f.pagerFragmentViewModel.isCurrentJobRunning) {
                        Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
                        return@setPositiveButton
                    }

                    // The flag is checked again on confirmation because a job may have started
                    // while the dialog was open; doDeleteTweet itself does not check it.
                    doDeleteTweet(status)
                }

                .setNegativeButton(R.string.common_no, null)
                .show()
    }
}
