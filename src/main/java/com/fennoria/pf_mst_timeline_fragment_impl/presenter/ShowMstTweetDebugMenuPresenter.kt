/*
 * Shows a debug dialog for one status and, when its only menu item is chosen, removes that status
 * from a timeline fragment's in-memory list and loaded-id set. It also deletes the stored tab
 * record when one exists, refreshes the list and clears the shared HTTP client's cache.
 * showDebugMenu builds the dialog, and deleteDataRecordForDebug runs only from that menu callback.
 */
package com.fennoria.pf_mst_timeline_fragment_impl.presenter

import android.content.Context

import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.asMainOkHttpClientProvider
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment

import jp.quasatro.util.MyLog
import mastodon4j.api.entity.Status

class ShowMstTweetDebugMenuPresenter(private val f: PagerFragmentImpl) {
    private fun deleteDataRecordForDebug(data: Status) {
        // With no activity attached it returns at once and nothing is removed.
        val fennoRiaActivity = f.fennoRiaActivity ?: return
        // Only timeline fragments hold the status list, so for any other fragment the menu item
        // does nothing.
        if (f is TimelineFragment) {
            val timelineFragment = f
            val listData = timelineFragment.viewModel.mStatusList.find { it.id == data.id }
            if (listData != null) {
                timelineFragment.viewModel.mStatusList.remove(listData)
                // The id is dropped from the loaded set too, so the set keeps matching the list.
                timelineFragment.viewModel.mLoadedIdSet.remove(data.id)
                val recordId = listData.recordId
                // A record id of -1 means no stored record, so only the in-memory copy is removed.
                if (recordId != -1L) {
                    val tabDataStore = fennoRiaActivity.tabDataStore
                    tabDataStore.deleteTabRecord(recordId)
                }
                MyLog.d("deleteDataRecordForDebug: deleted")
            }
            // The refresh runs even when no matching status was found.
            timelineFragment.viewModel.notifyListDataChanged()

            val context: Context = f.requireContext()
            // The cache may be null, in which case eviction is skipped.
            context.asMainOkHttpClientProvider().provideOkHttpClient.cache?.evictAll()
        }
    }

    fun showDebugMenu(data: Status) {
        // No dialog is shown while the fragment is detached.
        val activity = f.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle("Debug")
        builder.addMenu("物理レコード削除") {
            deleteDataRecordForDebug(data)
        }
        builder.setPositiveButton(R.string.common_ok)
        val dialog = builder.create()
        dialog.show()
    }
}
