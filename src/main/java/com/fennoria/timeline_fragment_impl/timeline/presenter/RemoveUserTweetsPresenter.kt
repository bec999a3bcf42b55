/*
 * Removes from the timeline list every status row written by the given user or retweeting that
 * user's tweet, then deletes the matching stored tab records. The removeListData predicate
 * collects record ids into a local set as it runs. That set is read after the call returns, and if
 * it is non-empty an async delete starts in the view model's scope.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import androidx.lifecycle.viewModelScope
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import jp.quasatro.util.MyLog
import twitter4j.User

class RemoveUserTweetsPresenter(private val timelineFragment: TimelineFragment) {
    fun remove(user: User) {
        val removeTargetRecordIds = mutableSetOf<Long>()
        // Returning true drops the row. Non-status rows and rows whose status is null are kept.
        timelineFragment.viewModel.statusListOperator.removeListData { d ->
            if (d.type != ListData.Type.STATUS) return@removeListData false
            val status = d.castAs(StatusListData::class.java).status ?: return@removeListData false
            // 消す対象ツイートかチェック
            if (status.user?.id != user.id && status.retweetedStatus?.user?.id != user.id) return@removeListData false

            MyLog.ii("remove id=${status.id} [${status.text}]")
            removeTargetRecordIds.add(d.recordId)
            true
        }
        MyLog.ii("削除ツイート: ${removeTargetRecordIds.size}")
        // When nothing matched, no async delete is started.
        if (removeTargetRecordIds.isNotEmpty()) {
            timelineFragment.tabDataStore.deleteTabRecordsAsync(timelineFragment.viewModel.viewModelScope, *removeTargetRecordIds.toLongArray())
        }
        MyLog.dd("done")
    }
}
