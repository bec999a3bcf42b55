/*
 * Starts a reply to several selected timeline rows at once. doMultiReply matches the given ids
 * against the fragment's status list and gathers the author of each selected status, using the
 * retweeted status where there is one. It also caches each of those statuses, then opens the
 * compose screen through the fragment's reply launcher with a prefilled mention line and the full
 * id array. Last, it calls doCancelTask on the fragment.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import android.content.Intent
import com.fennoria.db_api.DBCache
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import jp.quasatro.util.MyLog

class MultiReplyUseCase(private val f: TimelineFragment) {
    fun doMultiReply(ids: LongArray) {
        // Turns the ids into a set so each row check is a hash lookup. Duplicates collapse here,
        // but the intent still receives the original array unchanged.
        val selectedIdSet = HashSet<Long>()
        for (id in ids) {
            selectedIdSet.add(id)
        }
        val context = f.activity
        val screenNames: MutableList<String> = ArrayList()
        for (statusListData in f.viewModel.mStatusList) {
            val selected = selectedIdSet.contains(statusListData.id)
            if (selected && statusListData.type == ListData.Type.STATUS) {
                val status = statusListData.castAs(StatusListData::class.java).status
                if (status != null) {
                    val targetStatus = status.getRetweetedStatusOrStatus()
                    val user = targetStatus.user
                    if (user != null) {
                        val screenName = user.screenName
                        // Keeps first-seen order without repeats: selected rows by a, b, a give
                        // [a, b].
                        if (!screenNames.contains(screenName)) {
                            screenNames.add(screenName)
                        }
                    }
                    // Caches the row's own status under its own id, even when no author could be
                    // read.
                    DBCache.sStatusCache.put(status.id, status)
                }
            }
        }
        var body = ""
        for (screenName in screenNames) {
            MyLog.d(" selected screenName[@$screenName]")
            // Each mention ends with a space, so [a, b] yields "@a @b " with a trailing space.
            body += "@$screenName "
        }

        val intent = f.activityProvider.createTweetComposeActivityIntent(context, f.tabAccountId)
        intent.putExtra("IN_REPLY_TO_STATUS_ID_LIST", ids)
        intent.putExtra("BODY", body)
        f.tweetReplyLauncher.launch(intent)
        f.doCancelTask()
    }
}
