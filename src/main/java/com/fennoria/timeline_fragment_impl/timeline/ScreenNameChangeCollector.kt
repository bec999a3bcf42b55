/*
 * Handles a mute status change for a user-tweets pane. Events for other pane types, and for users
 * other than the pane's owner, are skipped. For the owner, the pane either switches to its muted
 * display through UserTweetsUtil or clears its list and reloads from the database.
 */
package com.fennoria.timeline_fragment_impl.timeline

import com.fennoria.core.usecase.MuteChecker
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.timeline_fragment_impl.timeline.usecase.UserTweetsUtil

import kotlinx.coroutines.flow.FlowCollector

internal class ScreenNameChangeCollector(private val fragment: TimelineFragment) :
    FlowCollector<ScreenName> {

    override suspend fun emit(changedUser: ScreenName) {
        fragment.logger.dd("ユーザーのミュート状態変更: @$changedUser")
        if (fragment.paneType != PaneType.TW_USER_TWEET) {
            fragment.logger.dd("ユーザータイムラインではないので対象外")
            return
        }

        // The pane's own screen name takes priority, with the tab account's name as fallback. If
        // both are null, the check below fails and the event is skipped.
        val paneOwnerScreenName = (fragment.paneInfo.param.screenName
            ?: fragment.pagerFragmentViewModel.tabAccountScreenNameWIN?.screenName)
        if (paneOwnerScreenName != changedUser) {
            fragment.logger.dd("該当ユーザーのタイムラインではないので除外[tab=@$paneOwnerScreenName]")
            return
        }

        if (MuteChecker.isMuteUser(changedUser)) {
            fragment.logger.dd("ミュートなのでミュート状態の表示に変更する")
            // ミュート状態の表示に変更
            val userTweetsUtil = UserTweetsUtil(fragment)
            userTweetsUtil.treatMutedUser()
        } else {
            fragment.logger.dd("非ミュートなのでDBをロードし直す")
            // DBのデータをロードし直す
            fragment.viewModel.statusListOperator.clear()
            fragment.viewModel.dbLoadState.setNotYet()
            fragment.doStartInitialDBLoader()
        }
    }
}
