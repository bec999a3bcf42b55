/*
 * Opens the tweet multi-select screen for a timeline fragment. The statuses travel through the
 * shared static list in TweetSelectActivityStaticData, and the intent carries only the scroll
 * position, offset and follow-count flag.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import com.fennoria.core.TweetSelectActivityStaticData
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import jp.quasatro.util.MyLog
import twitter4j.Status

class ShowMultiSelectActivityPresenter(private val f: TimelineFragment) {
    fun showMultiSelectActivity(data: Status) {
        // 複数選択表示
        TweetSelectActivityStaticData.sStatusList.clear()
        for (tmp in f.viewModel.mStatusList) {
            tmp.selected = data.id == tmp.id
            TweetSelectActivityStaticData.sStatusList.add(tmp)
        }
        val info = f.mRecyclerViewPresenter.getScrollInfo()

        val adapter = f.mAdapter
        // The static list has already been filled even when this early return is taken.
        if (adapter == null) {
            MyLog.ee("adapter is null")
            return
        }
        val activity = f.activity ?: return
        val newIntent = f.activityProvider.createTweetSelectActivityIntent(
            activity,
            info.pos,
            info.y,
            adapter.config.showFollowCount
        )
        // Launching through tweetSelectLauncher returns the screen's result to the fragment.
        f.tweetSelectLauncher.launch(newIntent)
    }
}
