package com.fennoria.pf_mst_timeline_fragment_impl.presenter

import android.widget.Toast
import androidx.annotation.StringRes
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import mastodon4j.MastodonClient
import mastodon4j.api.entity.Status

/**
 * Asks with a yes/no dialog before the action runs.
 */
internal fun TimelineFragment.confirmTootAction(@StringRes message: Int, proceed: () -> Unit) {
    val builder = requireContext().createIconAlertDialogBuilderFromIconProvider()
    builder.setMessage(message)
    builder.setPositiveButton(R.string.common_yes) { proceed() }
    builder.setNegativeButton(R.string.common_no)
    builder.create().show()
}

/**
 * Runs one action on the toot with the tab account's client; on success the message is shown and
 * afterDone runs (by default the toot's rows are fetched again, to show its new state).
 */
internal fun TimelineFragment.startTootAction(
    status: Status,
    @StringRes doneMessage: Int,
    afterDone: (() -> Unit)? = null,
    action: (MastodonClient) -> Unit,
) {
    if (pagerFragmentViewModel.isCurrentJobRunning()) {
        Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
        return
    }
    coroutineTarget.launch {
        val win = tabAccountIdWIN
        FragmentCoroutineUtil.runWithMastodonInstanceFragment(this, null) { client -> action(client) } ?: return@launch
        mainActivityViewModel.showSnackbarOrToastWithAccountId(win, doneMessage)
        afterDone?.invoke() ?: MstFragmentReloadTootPresenter(this).startReloadStatusAfterDelaying(status, win)
    }
}
