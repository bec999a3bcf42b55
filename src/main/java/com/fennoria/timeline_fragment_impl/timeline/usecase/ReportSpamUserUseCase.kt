/*
 * Confirms and reports a user as spam, with the dialog titled by the user's @ handle. Once the
 * user confirms, the report runs only when the pager view model has no running job. The reportSpam
 * call on the user's id runs in a coroutine through the fragment's Twitter instance inside a
 * profiling wrapper. A non-null result shows a success toast and a null result shows the common
 * error toast, with no caller callback.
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

class ReportSpamUserUseCase(private val f: PagerFragmentImpl) {

    fun confirmReportSpam(user: User) {
        val builder = MyAlertDialog.Builder(f.activity)
        // The title is built from screenName alone, so a user whose handle is "abc" gets the title
        // "@abc".
        builder.setTitle("@${user.screenName}")
            .setMessage(R.string.report_spam_confirm_message)
            .setPositiveButton(R.string.common_ok) { _, _ -> onConfirmReportSpamClicked(user) }
            .setNegativeButton(R.string.common_cancel, null).show()
    }

    private fun onConfirmReportSpamClicked(user: User) {
        // While another job is running, the click only shows a toast and sends no request.
        if (!f.pagerFragmentViewModel.isCurrentJobRunning()) {
            reportStart(user)
        } else {
            Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
        }
    }

    private fun reportStart(user: User) {
        f.coroutineTarget.launch {

            val result = FragmentCoroutineUtil.runWithTwitterInstanceFragment(f, null) { twitter ->
                f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(
                    "/twitter/ReportSpam",
                    "reportSpam"
                ) {
                    twitter.reportSpam(user.id)
                }
            }
            // A fragment that has lost its context returns here, so it shows no toast and fires no
            // unread count event.
            val context = f.safeGetContext() ?: return@launch
            if (result != null) {
                Toast.makeText(context, R.string.user_reported_message, Toast.LENGTH_SHORT).show()
            } else {
                CoroutineUtil.showCommonTwitterErrorMessageToast(context, null)
            }

            // Fires after both the success and the error branch.
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }
}
