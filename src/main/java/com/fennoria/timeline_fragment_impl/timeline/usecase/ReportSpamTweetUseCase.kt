/*
 * Asks the user to confirm reporting a tweet's author as spam, then reports them in a coroutine
 * launched on the fragment's coroutine target. The request is skipped, with a toast, while the
 * pager view model says another job is running. The reportSpam call on the user's id runs through
 * the fragment's Twitter instance inside a profiling wrapper. A non-null result counts as success
 * and a null result as failure; either way the unread count event fires last.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import android.widget.Toast
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.safeGetContext
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import jp.quasatro.ui.MyAlertDialog
import twitter4j.User

class ReportSpamTweetUseCase(private val f: PagerFragmentImpl) {

    fun confirmReportSpam(user: User, afterLogic: () -> Unit) {
        val builder = MyAlertDialog.Builder(f.activity)
        builder.setMessage(R.string.report_tweet_as_spam_confirm_message)
            .setPositiveButton(R.string.common_ok) { _, _ -> onConfirmReportSpamClicked(user, afterLogic) }
            .setNegativeButton(R.string.common_cancel, null).show()
    }

    private fun onConfirmReportSpamClicked(user: User, afterLogic: () -> Unit) {
        // A second confirmation made while a job is still running only shows a toast and starts no
        // request.
        if (!f.pagerFragmentViewModel.isCurrentJobRunning()) {
            reportStart(user, afterLogic)
        } else {
            Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
        }
    }

    private fun reportStart(user: User, afterLogic: () -> Unit) {
        f.coroutineTarget.launch {

            val result = FragmentCoroutineUtil.runWithTwitterInstanceFragment(f, null) { twitter ->
                f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(
                    "/twitter/ReportSpam",
                    "reportSpam"
                ) {
                    twitter.reportSpam(user.id)
                }
            }
            // If the fragment has no context by the time the request returns, nothing below runs:
            // no toast, no afterLogic and no unread count event.
            val context = f.safeGetContext() ?: return@launch
            if (result != null) {
                Toast.makeText(context, R.string.tweet_reported_message, Toast.LENGTH_SHORT).show()
                // The caller's callback runs only after a successful report, never on failure.
                afterLogic()
            } else {
                CoroutineUtil.showCommonTwitterErrorMessageToast(context, null)
            }

            // Fires after both the success and the failure branch.
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }
}
