/*
 * After an action, waits briefly, fetches the acted-on toot and the rows showing it again, and
 * puts the fresh statuses into the view model's list in place. The whole job runs in the
 * fragment's coroutine target.
 */
package com.fennoria.pf_mst_timeline_fragment_impl.presenter

import com.fennoria.db_api.listdata.MstStatusListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import kotlinx.coroutines.delay
import mastodon4j.api.entity.Status

/**
 * Fetches a toot again after an action on it and puts the new state in its rows (the toot's own
 * row and the rows boosting it).
 */
class MstFragmentReloadTootPresenter(private val f: TimelineFragment) {

    fun startReloadStatusAfterDelaying(status: Status, win: AccountIdWIN) {
        f.coroutineTarget.launch {
            // the server may not show the change at once
            delay(RELOAD_DELAY_MSEC)
            // Picks the rows showing the toot: its own row, or a boost whose reblog is this toot.
            val rows = f.viewModel.mStatusList.filterIsInstance<MstStatusListData>()
                .filter { it.id == status.id || it.status.reblog?.id == status.id }
            // For toot 7 shown itself and boosted in row 9, ids become [7, 9]. The toot's own id
            // is included even when no row matches.
            val ids = (rows.map { it.id } + status.id).distinct()
            val reloaded = FragmentCoroutineUtil.runWithMastodonInstanceFragment(f, null) { client ->
                ids.mapNotNull { id -> runCatching { client.statuses.getStatus(id).execute() }.getOrNull() }
            } ?: return@launch
            // Checked after the wait and fetch, since the tab's account may have changed in
            // between.
            if (win != f.tabAccountIdWIN) {
                f.logger.dd("別アカウントでの操作なので反映しない")
                return@launch
            }
            for (newStatus in reloaded) {
                // Looked up again by id because the list may have changed during the wait; ids
                // with no row are skipped.
                val index = f.viewModel.mStatusList.indexOfFirst { it is MstStatusListData && it.id == newStatus.id }
                if (index < 0) continue
                val newData = MstStatusListData(newStatus)
                // Keeps the old row's read state on the new row.
                newData.readStatus = f.viewModel.mStatusList[index].readStatus
                f.viewModel.mStatusList[index] = newData
                f.viewModel.notifyListDataChanged(index)
            }
        }
    }

    private companion object {
        const val RELOAD_DELAY_MSEC = 500L
    }
}
