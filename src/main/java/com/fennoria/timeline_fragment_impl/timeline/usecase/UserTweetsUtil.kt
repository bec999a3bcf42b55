/*
 * Decides whether a user timeline is skipped because its target account is muted, and shows an
 * unmute button in place of tweets.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import com.fennoria.core.usecase.MuteChecker
import com.fennoria.db_api.listdata.FunctionButtonListData
import com.fennoria.domain.ScreenName
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment

import jp.quasatro.util.MyLogger

class UserTweetsUtil(private val f: TimelineFragment) {
    private val logger: MyLogger = f.logger
    /**
     * Uses the pane's screen name, or else the tab account's, read once when the object is built.
     */
    private val targetScreenName: ScreenName? = f.paneInfo.param.screenName ?: f.pagerFragmentViewModel.tabAccountScreenNameWIN?.screenName

    fun treatMutedUser(): Boolean {
        val screenName = targetScreenName
        if (screenName != null && MuteChecker.isMuteUser(screenName)) {
            // ミュートユーザー
            // - ロードしない
            // - ミュート解除ボタン表示
            logger.ii("ミュートユーザーなのでロードしない")

            f.viewModel.run {
                // Clearing first leaves the unmute button as the only item in the list.
                statusListOperator.clear()
                statusListOperator.add(FunctionButtonListData(FunctionButtonListData.FunctionButtonType.UNMUTE_THIS_USER))
                notifyListDataChanged()
            }
            f.setSwipeRefreshLayoutRefreshing(false)

            // True means the timeline is not to be loaded.
            return true
        }
        return false
    }
}
