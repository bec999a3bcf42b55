/*
 * Deletes one direct message after the user confirms it, both on the server and in local storage,
 * and then updates the visible list. showDeleteConfirmDialog leads to start, which launches a
 * coroutine on the fragment. That coroutine runs doInBackgroundWithInstanceFragment with a Twitter
 * instance and hands its result to onPostExecuteWithContextFragment. The background step records
 * any TwitterException in mTwitterException, and the post step reads it to choose a message. So
 * both steps must run on the same instance, in that order.
 */
package com.fennoria.pf_message_timeline_fragment_impl.usecase

import android.content.Context
import android.widget.Toast

import com.fennoria.db_api.listdata.DMEventListData
import com.fennoria.db_api.listdata.DMEventThreadData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.safeGetContext

import jp.quasatro.ui.MyAlertDialog

import twitter4j.DirectMessage
import twitter4j.Twitter
import twitter4j.TwitterException

class MessageDeleteUseCase(val f: TimelineFragment, private val dm: DirectMessage) {
    /**
     * Written only by the background step when the API call fails, and read afterwards by the post
     * step.
     */
    private var mTwitterException: TwitterException? = null
    private val logger = f.logger

    private fun deleteDatabaseRecord(fragment: TimelineFragment) {
        fragment.tabDataStore.deleteDMRecord(fragment.tabAccountIdWIN, dm.id)
    }

    /**
     * Returns true on success and null on any TwitterException; it never returns false, and
     * exceptions of other types propagate.
     */
    fun doInBackgroundWithInstanceFragment(twitter: Twitter, fragment: TimelineFragment): Boolean? {
        return try {
            fragment.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile("/twitter/DestroyDM", "destroyDirectMessage") {
                twitter.destroyDirectMessage(dm.id)
            }

            // データベースからも削除
            deleteDatabaseRecord(fragment)

            true
        } catch (e: TwitterException) {
            logger.e(e)
            mTwitterException = e

            // 既に削除されている場合
            if (e.resourceNotFound()) {
                // データベースからは削除
                deleteDatabaseRecord(fragment)
            }

            // Null is returned even in the not-found case; the post step tells the two apart by
            // the stored exception.
            null
        }

    }

    private fun onPostExecuteWithContextFragment(b: Boolean?, context: Context, fragment: TimelineFragment) {
        // False when no exception was stored, which is the success case.
        val isResourceNotFound = mTwitterException?.resourceNotFound() ?: false

        // Example: with b null and a not-found error, the "already deleted" toast shows and the
        // row is removed; with b null and any other error, the error branch runs.
        if (b != null || isResourceNotFound) {
            val resId = if (isResourceNotFound) {
                R.string.already_deleted_message // すでに削除されています
            } else {
                R.string.deleted_message // 削除しました
            }
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show()

            // 一覧から削除
            logger.dd("search deleted data[" + dm.id + "]")
            // The predicate matches plain event rows and thread rows by message id, so every row
            // for this message is removed; rows of other types never match.
            fragment.viewModel.statusListOperator.removeListData {
                val dmEvent = when (it.type) {
                    ListData.Type.DM_EVENT -> (it as DMEventListData).dmEvent
                    ListData.Type.DM_EVENT_THREAD_DATA -> (it as DMEventThreadData).dm
                    else -> null
                }
                dmEvent != null && dmEvent.id == dm.id
            }
            fragment.viewModel.notifyListDataChanged()
        } else {
            // エラー
            CoroutineUtil.showCommonErrorMessageToastOrDialog(context,
                    mTwitterException
            )
        }

        // Runs on both the success and the error branch.
        fragment.mainActivityViewModel.unreadCountUpdated.call()
    }

    fun showDeleteConfirmDialog() {
        val builder = MyAlertDialog.Builder(f.activity)
        builder.setMessage(R.string.delete_dm_confirm_message)
        // Whether a job is running is checked when Yes is tapped, not when the dialog opens.
        builder.setPositiveButton(R.string.common_yes) { _, _ ->
            if (f.pagerFragmentViewModel.isCurrentJobRunning) {
                Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            } else {
                start()
            }
        }
        builder.setNegativeButton(R.string.common_no)
        builder.show()
    }

    private fun start() {
        f.coroutineTarget.launch {
            FragmentCoroutineUtil.runWithTwitterInstanceFragment(f, null) {
                doInBackgroundWithInstanceFragment(it, f)
            }.let {
                // If the fragment has no context any more, the result is dropped and the UI is not
                // updated, although the database deletion has already happened.
                val context = f.safeGetContext()?: return@launch
                onPostExecuteWithContextFragment(it, context, f)
            }
        }
    }
}
