/*
 * Bookmarks a toot or removes the bookmark through startTootAction, acting on the status that
 * getBoostedStatusOrStatus returns.
 */
package com.fennoria.pf_mst_timeline_fragment_impl.presenter

import com.fennoria.db_api.listdata.MstStatusListData
import com.fennoria.domain.PaneType
import com.fennoria.domain.getBoostedStatusOrStatus
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import mastodon4j.api.entity.Status

/**
 * Bookmarks a toot or takes the bookmark back; on the bookmarks tab the removed toot leaves the
 * list.
 */
class MstBookmarkPresenter(private val f: TimelineFragment) {

    fun bookmarkWithConfirmDialogIfNeeded(status: Status) {
        val target = status.getBoostedStatusOrStatus()
        // Runs at once with no dialog, and no afterDone is given, so the default reload follows.
        f.startTootAction(target, R.string.bookmarked_message) { client -> client.statuses.postBookmark(target.id).execute() }
    }

    fun unbookmarkWithConfirmDialogIfNeeded(status: Status) {
        val target = status.getBoostedStatusOrStatus()
        // On the bookmarks pane, removing the rows takes the place of the reload; elsewhere
        // afterDone is null and startTootAction reloads the toot.
        val afterDone = if (f.paneType == PaneType.MST_BOOKMARK) ({ removeRows(target.id) }) else null
        f.startTootAction(target, R.string.unbookmarked_message, afterDone) { client -> client.statuses.postUnbookmark(target.id).execute() }
    }

    private fun removeRows(statusId: Long) {
        // Matches by the id from getBoostedStatusOrStatus, so both the toot's own row and every
        // row boosting it are removed.
        f.viewModel.statusListOperator.removeListData { it is MstStatusListData && it.status.getBoostedStatusOrStatus().id == statusId }
        f.viewModel.notifyListDataChanged()
    }
}
