/*
 * Deletes one direct message after the user confirms, then removes it from the local database and
 * from the timeline list. The flow goes from showDeleteConfirmDialog to the companion's click
 * handler, which will not start while the pager already has a job running, and then to start.
 * start launches a coroutine that runs the API call through runWithTwitterInstanceFragment and
 * passes the result to the post-step. The background step keeps any TwitterException in a field,
 * and the post-step reads it to choose between an error toast and a success toast. A 404 counts as
 * already deleted, so the record is dropped locally too.
 */
package com.fennoria.message_timeline_fragment_impl.usecase

import android.content.Context
import android.widget.Toast
import com.fennoria.db_api.listdata.DMEventListData
import com.fennoria.db_api.listdata.DMEventThreadData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.safeGetContext
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import jp.quasatro.ui.MyAlertDialog
import twitter4j.DirectMessage
import twitter4j.Twitter
import twitter4j.TwitterException

class MessageDeleteUseCase(
    private val f: TimelineFragment,
    private val dm: DirectMessage
) {
    private val logger = f.logger
    /**
     * Written only by the background step when the API call throws, and read by the post-step. It
     * is never cleared here, so a second start on the same instance would still see the earlier
     * error.
     */
    private var mTwitterException: TwitterException? = null

    /**
     * Removes the cached row keyed by the tab's account id and the message id; this runs on
     * success and on a 404.
     */
    private fun deleteDatabaseRecord(fragment: TimelineFragment) {
        fragment.tabDataStore.deleteDMRecord(fragment.tabAccountIdWIN, dm.id)
    }

    @Throws(TwitterException::class)
    private fun doInBackgroundWithInstanceFragment(twitter: Twitter, fragment: TimelineFragment): Boolean? {
        try {
            fragment.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(
                "/twitter/DestroyDM", "destroyDirectMessage") {
                twitter.destroyDirectMessage(dm.id)
            }
        } catch (e: TwitterException) {
            logger.e(e)

            mTwitterException = e

            if (e.resourceNotFound()) {
                // 既にDBにないレコードを削除しに行って、かつ404が返された場合、DBも消しておく
                // （404でなく他のエラーの場合は何もしない）
                deleteDatabaseRecord(fragment)
            }
            return null
        }


        // Reached only when the API call returned without throwing.
        deleteDatabaseRecord(fragment)

        return true
    }

    private fun onPostExecuteWithContextFragment(
        b: Boolean?,
        context: Context,
        fragment: TimelineFragment
    ) {
        // For a 404, alreadyDeleted is true, so the else branch runs even though b is null: the
        // already-deleted toast shows and the item is still removed from the list.
        val alreadyDeleted = mTwitterException?.resourceNotFound() == true

        if (b == null && !alreadyDeleted) {
            CoroutineUtil.showCommonTwitterErrorMessageToast(context, mTwitterException)
        } else {
            Toast.makeText(context, if (alreadyDeleted) {
                R.string.already_deleted_message
            } else {
                R.string.deleted_message
            }, Toast.LENGTH_SHORT).show()

            // リストの該当ステータスを削除し、リストに反映
            logger.dd("search deleted data[" + dm.id + "]")
            // Matches list rows by message id. DM_EVENT rows compare their dmEvent,
            // DM_EVENT_THREAD_DATA rows compare their dm, and every other row type yields null and
            // is kept.
            fragment.viewModel.statusListOperator.removeListData { statusAdapterData ->
                when (statusAdapterData.type) {
                    ListData.Type.DM_EVENT -> {
                        (statusAdapterData as DMEventListData)
                        statusAdapterData.dmEvent
                    }
                    ListData.Type.DM_EVENT_THREAD_DATA -> {
                        (statusAdapterData as DMEventThreadData)
                        statusAdapterData.dm
                    }
                    else -> null
                }?.let { dmItem ->
                    dmItem.id == dm.id
                } ?: false
            }
            fragment.viewModel.notifyListDataChanged()
        }
        // Runs after both the error branch and the success branch.
        fragment.mainActivityViewModel.unreadCountUpdated.call()
    }


    fun showDeleteConfirmDialog() {
        val builder = MyAlertDialog.Builder(f.activity)
        builder.setMessage(R.string.delete_dm_confirm_message)
        // Passes this instance to the companion handler, which decides whether to start.
        builder.setPositiveButton(R.string.common_yes) { _, _ ->
            onConfirmDialogClick(this)
        }
        builder.setNegativeButton(R.string.common_no)
        builder.show()
    }


    private fun start() {
        f.coroutineTarget.launch {
            val b = FragmentCoroutineUtil.runWithTwitterInstanceFragment(f, null) { twitter ->
                doInBackgroundWithInstanceFragment(twitter, f)
            }
            // Without a context the whole post-step is skipped, including the list update and the
            // unread refresh. Any database change has already been made by then.
            val context = f.safeGetContext() ?: return@launch
            onPostExecuteWithContextFragment(b, context, f)
        }
    }

    companion object {
        private fun onConfirmDialogClick(
            mduc: MessageDeleteUseCase
        ) {
            // Allows one pager job at a time: if one is running, a toast is shown and the delete
            // does not start.
            if (mduc.f.pagerFragmentViewModel.isCurrentJobRunning()) {
                val context = mduc.f.activity
                Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show()
                return
            }

            mduc.start()
        }
    }
}
