/*
 * Shows panes of Twitter users (follows, followers, blocks, list members, list subscribers,
 * color-label members, user search) and pages through them with a "load more" pager row at the
 * bottom of the list. Refresh and pager taps lead to loadFriends, which passes a Twitter cursor to
 * FriendLoadUseCase, or to loadColorLabelMember, which passes an index into the label's member
 * list. The loaded page is merged into viewModel's list by one of the two reflect methods: each
 * removes the trailing spacer and pager, appends the users, adds a new CursorListData pager if
 * more remain, re-adds the spacer, notifies, and restores the scroll position. Long-pressing a
 * user row opens an icon menu with scroll, mute and block/spam actions.
 */
package com.fennoria.timeline_fragment_impl.friend

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.C
import com.fennoria.db_api.listdata.CursorListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.RetweetUserListData
import com.fennoria.db_api.listdata.UserListData
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.friend.usecase.ColorLabelMemberLoadUseCase
import com.fennoria.timeline_fragment_impl.friend.usecase.FriendLoadUseCase
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.presenter.BlockUserPresenter
import com.fennoria.timeline_fragment_impl.timeline.presenter.MuteUserPresenter
import com.fennoria.timeline_fragment_impl.timeline.presenter.ShowBlockSpamMenuPresenter
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import twitter4j.PagableResponseList
import twitter4j.ResponseList
import twitter4j.User

open class FriendTimelineFragment : TimelineFragment() {
    /**
     * On the blocks pane this also refreshes the cached blocked IDs. The launch is not awaited, so
     * the base reload can start before that refresh finishes.
     */
    override fun doForceReload(): Boolean {
        // ブロックユーザーIDのキャッシュを再取得する
        if (paneType == PaneType.TW_BLOCKS) {
            logger.dd("ブロックユーザーIDのキャッシュ再取得")
            lifecycleScope.launch {
                BlockUserPresenter(this@FriendTimelineFragment).forceReloadBlockIds()
            }
        }
        return super.doForceReload()
    }

    override fun firePager(data: ListData, position: Int) {
        // Pager rows in this fragment are expected to be CursorListData; any other row type passed
        // here would throw a ClassCastException at the cast.
        startNextCursor(data as CursorListData, position)
    }

    override fun onRecyclerViewItemLongClickLogic(
        data: ListData, view: View, position: Int
    ): Boolean {
        // While a pinch zoom is in progress, long presses are ignored and returned as not
        // consumed.
        if (mMultiTouchZoomingFlag) {
            return false
        }
        MyLog.dd("[${data.type}][${data.id}][${data.recordId}]")
        val listData = data
        // USER and RETWEETER rows both carry a User and get the same menu; every other row type
        // falls back to the base handling.
        when (listData.type) {
            ListData.Type.USER -> {
                val user = (listData as UserListData).user
                return onUserLongClickLogic(user, view, position)
            }
            ListData.Type.RETWEETER -> {
                val user = (listData as RetweetUserListData).user
                return onUserLongClickLogic(user, view, position)
            }
            else -> return super.onRecyclerViewItemLongClickLogic(listData, view, position)
        }
    }

    /**
     * Returns true (event consumed) even when the fragment has no activity and no menu is shown. A
     * null user gives an empty screen name, so the title and the block/spam entry are left out,
     * but the mute entry is still offered.
     */
    private fun onUserLongClickLogic(user: User?, view: View?, position: Int): Boolean {
        val ownerName = if (user == null) "" else user.screenName
        val screenName = ScreenName(ownerName)

        val activity = this.activity ?: return true
        activity.createIconAlertDialogBuilderFromIconProvider().let { builder ->
            // title
            if (user != null) {
                builder.setTitle("@$screenName")
            }

            // scroll to top / bottom
            builder.addMenu(R.string.menu_scroll_to_top, TPIcons.scrollToTop) {
                onClickToolbarScrollToTopButton()
            }
            builder.addMenu(R.string.menu_scroll_to_bottom, TPIcons.scrollToBottom) {
                onClickToolbarScrollToBottomButton()
            }

            // mute
            builder.addMenu(R.string.menu_mute, TPIcons.mute) {
                MuteUserPresenter(this@FriendTimelineFragment).confirmUserMute(screenName)
            }
            if (user != null) {
                builder.addMenu(
                    R.string.menu_misc_block_mute,
                    if (Theme.currentTheme.isLightTheme) {
                        R.drawable.ic_menu_moreoverflow_normal_holo_light
                    } else {
                        R.drawable.ic_menu_moreoverflow_normal_holo_dark
                    }
                ) {
                    // The two callbacks pass the user on to onAfterBlockUser or
                    // onAfterDestroyBlockUser once the block or unblock finishes.
                    ShowBlockSpamMenuPresenter(this).showUserBlockSpamMenu(user,
                        {
                            onAfterBlockUser(it)
                        },
                        {
                            onAfterDestroyBlockUser(it)
                        }
                    )
                }
            }

            // The debug entry only shows the user ID in its label; tapping it does nothing.
            if (TkConfig.debugMode.value) {
                // debug: userId
                builder.addMenu(getString(R.string.menu_debug) + ":userId[${user!!.id}]", TPIcons.debugInfo) {
                }
            }

            builder.create().show()
        }

        return true
    }

    /**
     * Locks on the fragment so that two calls cannot interleave their edits to mStatusList. A null
     * page means the load failed: the list is left as it is and only the pager spinners are
     * cleared.
     */
    fun reflectNewUserDataToList(users: PagableResponseList<User>?, requestCursor_: Long) {
        synchronized(this@FriendTimelineFragment) {

            if (users != null) {

                // リスト最上部のposition、child-top を記憶
                val scrollInfo = mRecyclerViewPresenter.getScrollInfo()

                val startTime = System.currentTimeMillis()

                // 最下部のローディングを外す
                viewModel.statusListOperator.removeLastDummySpacerAndPager()
                MyLog.ddWithElapsedTime("remove last pager: elapsed[{elapsed}ms]", startTime)

                // リスト更新
                var updateCount = 0
                viewModel.statusListOperator.insertUsers(users, viewModel.statusListSize).let {
                    // The second component of insertUsers' result is kept only for the log line
                    // below.
                    updateCount = it.component2()
                }
                MyLog.ddWithElapsedTime(
                    "loaded: new[${users.size}] size[${viewModel.statusListSize}][$updateCount] elapsed[{elapsed}ms]",
                    startTime
                )

                // 次の「さらに読み込む」を追加
                if (users.hasNext()) {
                    // The API's nextCursor becomes the new pager's cursor. Tapping that pager runs
                    // firePager, then startNextCursor, then loadFriends with this cursor.
                    viewModel.mStatusList.add(CursorListData(users.nextCursor))
                }
                MyLog.ddWithElapsedTime("paging updated: elapsed[{elapsed}ms]", startTime)

                // ダミーのFAB用スペースを追加する
                viewModel.statusListOperator.addDummySpacer(mainActivityViewModel.getDummySpacerRatio())

                // Notifies once, after the pager, users and spacer edits are all done, so the
                // adapter sees a single consistent change.
                viewModel.notifyListDataChanged()

                // リスト最上部のposition、child-top の復旧
                mRecyclerViewPresenter.restoreScrollPos(activity, scrollInfo)
                MyLog.ddWithElapsedTime("restored scroll pos elapsed[{elapsed}ms]", startTime)
            } else {
                // エラー時
                viewModel.setAllPagerObjectsNotLoading(ListData.Type.CURSOR)
            }

        }
    }

    private fun startNextCursor(cursorListData: CursorListData, position: Int) {
        // Only one load may run at a time. If a job is running, a toast is shown and the pager
        // keeps its current state.
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }
        when (paneType) {
            // On color-label panes the pager's cursor is a start index into the label's members,
            // narrowed to Int.
            PaneType.TW_COLOR_LABEL_MEMBER -> loadColorLabelMember(cursorListData.cursor.toInt())
            else -> loadFriends(cursorListData.cursor)
        }
        // スピナー開始
        cursorListData.pagerLoading = true
        // The spinner is set after the load has been launched. On failure it is cleared by
        // setAllPagerObjectsNotLoading, and on success the pager row is removed when the list is
        // rebuilt.
        notifyPagerItemChanged(position)
    }

    private fun loadColorLabelMember(nextCursor: Int) {
        coroutineTarget.launch {
            val loadColorLabelMemberUseCase = ColorLabelMemberLoadUseCase(
                this@FriendTimelineFragment,
                nextCursor
            )
            val usersResult = loadColorLabelMemberUseCase.loadAsync()
            // The last-loaded time is recorded only when users were actually returned.
            if (usersResult != null) {
                // 最終ロード日時を記録
                pagerFragmentViewModel.setLastLoadedTime()
            }
            val fennoRiaActivity = fennoRiaActivity
            // The result is shown only while the activity is in the foreground; otherwise the
            // loaded page is dropped without touching the list.
            if (fennoRiaActivity != null && fennoRiaActivity.mIsForeground) {
                if (usersResult == null) {
                    CoroutineUtil.showCommonTwitterErrorMessageToast(context, null)
                }

                setSwipeRefreshLayoutRefreshing(false)

                // If the pane's color info cannot be found, the method returns before the list and
                // the unread count are updated.
                val targetColorInfo = ColorLabelMemberLoadUseCase
                    .getTargetColorInfo(paneInfo.param.colorId) ?: return@launch

                reflectNewUserDataToListForColorLabel(
                    usersResult,
                    nextCursor,
                    targetColorInfo.users.size,
                    loadColorLabelMemberUseCase.mRequestSize
                )

                // リスト上の未読数を常に更新
                mainActivityViewModel.unreadCountUpdated.call()
            } else {
                logger.ww("バックグラウンドなので終了する")
            }
        }
    }

    private fun loadFriends(nextCursor: Long) {
        coroutineTarget.launch {
            val loadFriendLoadUseCase = FriendLoadUseCase(
                this@FriendTimelineFragment,
                nextCursor
            )
            loadFriendLoadUseCase.startAsync()
        }
    }

    /**
     * Same merge steps as reflectNewUserDataToList, but without the lock. Here the next pager is
     * worked out from the label's total member count instead of an API cursor.
     */
    private fun reflectNewUserDataToListForColorLabel(usersResult: ResponseList<User>?, nextIndex: Int, targetColorUserCount: Int, requestSize: Int) {

        if (usersResult != null) {

            // リスト最上部のposition、child-top を記憶
            val scrollInfo = mRecyclerViewPresenter.getScrollInfo()

            val startTime = System.currentTimeMillis()

            // 最下部のローディングを外す
            viewModel.statusListOperator.removeLastDummySpacerAndPager()
            MyLog.ddWithElapsedTime("remove last pager: elapsed[{elapsed}ms]", startTime)

            // リスト更新
            var updateCount = 0
            viewModel.statusListOperator.insertUsers(usersResult, viewModel.statusListSize).let {
                updateCount = it.component2()
            }
            MyLog.ddWithElapsedTime(
                "loaded: new[${usersResult.size}] size[${viewModel.statusListSize}][$updateCount] elapsed[{elapsed}ms]",
                startTime
            )

            // 次の「さらに読み込む」を追加
            MyLog.dd("update paging: allUserCount[${targetColorUserCount}] startIndex[${nextIndex}] mRequestSize[${requestSize}]")
            // Example: nextIndex 0, requestSize 100, 250 members. The next index is 100, and 250 >
            // 100, so a pager at 100 is added. Later pagers are at 200, then 300; since 250 is not
            // > 300, no pager follows the last page.
            val newNextIndex = nextIndex + requestSize
            if (targetColorUserCount > newNextIndex) {
                viewModel.mStatusList.add(CursorListData(newNextIndex.toLong()))
            }
            MyLog.ddWithElapsedTime("paging updated: elapsed[{elapsed}ms]", startTime)

            // ダミーのFAB用スペースを追加する
            viewModel.statusListOperator.addDummySpacer(mainActivityViewModel.getDummySpacerRatio())

            viewModel.notifyListDataChanged()

            // リスト最上部のposition、child-top の復旧
            mRecyclerViewPresenter.restoreScrollPos(activity, scrollInfo)
            MyLog.ddWithElapsedTime("restored scroll pos elapsed[{elapsed}ms]", startTime)
        } else {
            // エラー時
            viewModel.setAllPagerObjectsNotLoading(ListData.Type.CURSOR)
        }
    }

    /**
     * Starts the first page for the pane type: cursor -1 for cursor-paged friend lists, index 0
     * for color-label members. User search and all other pane types do nothing here.
     */
    override fun onRefresh() {
        logger.d("FriendTimelineFragment.onRefresh")
        if (activity == null) {
            return
        }

        when (paneType) {
            PaneType.TW_FOLLOW, PaneType.TW_FOLLOWER, PaneType.TW_BLOCKS, PaneType.TW_LIST_MEMBER, PaneType.TW_LIST_SUBSCRIBERS -> {
                // -1 is the Twitter API cursor for the first page.
                loadFriends(-1)
            }
            PaneType.TW_COLOR_LABEL_MEMBER -> {
                loadColorLabelMember(0)
            }
            PaneType.TW_SEARCH_USER -> {
                // 手動 Refresh 時は何もしない
            }
            else -> {
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        logger.dd("mStatusList[${viewModel.statusListSize}]")

        // Without an activity, both the toggle button and the initial load are skipped.
        val activity = this.activity ?: return

        // 最新ツイート表示切替ボタン
        if (paneType.isUserListTypeWithLatestTweet()) {
            // The button flips the global profile/latest-tweet setting, saves it, and asks the
            // activity to refresh every tab, not just this pane.
            val floatingCommandButton = requireView().findViewById<View>(R.id.floating_command_button) as ImageButton
            floatingCommandButton.visibility = View.VISIBLE
            val drawable = TPIcons.switch.toDrawable(activity, C.PROFILE_SWITCH_ICON_SIZE_DIP)
            floatingCommandButton.setImageDrawable(drawable)
            floatingCommandButton.setOnClickListener {
                TPConfig.showProfileOnUserListTimeline.value = !TPConfig.showProfileOnUserListTimeline.value
                TPConfig(logger).save()
                fennoRiaActivity?.updateAllTabs()
            }
        }

        when (paneType) {
            PaneType.TW_SEARCH_USER -> {
                // ユーザー検索では自動ロードしない
            }
            else -> {
                // キャッシュがないので自分からタイムライン読み込みを行う
                logger.dd("※キャッシュがないので強制的にロードする")
                // Every pane type except user search loads on creation, after a 100 ms delay, by
                // calling doReload.
                launch {
                    delay(100)
                    doReload()
                }
            }
        }

        // Logs the time elapsed since C.sStartedAt as the end of the startup sequence.
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
    }
}
