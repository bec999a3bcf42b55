/*
 * Builds and shows the long-press action dialog for a tweet in a timeline fragment, with each
 * entry handing its work to another presenter or to a fragment callback. Multi-select and the
 * debug entry act on data, while mute and the source-app link act on status. The block entry
 * switches between block and unblock based on the cached block list of the tab's account. The
 * source and debug entries appear only when their conditions hold. The method returns true on
 * every path, so the long press counts as handled even when no dialog appears.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import com.fennoria.core.AppCache
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import jp.quasatro.util.StringUtil
import jp.quasatro.util.TkConfig
import jp.quasatro.util.toCommaSeparatedString
import twitter4j.Status
import twitter4j.User

class ShowTweetLongClickMenuPresenter(private val f: TimelineFragment) {
    fun show(data: Status, status: Status, user: User?): Boolean {
        // The empty fallback is never shown, because the title is set only when user is non-null.
        val screenName = user?.screenName ?: ""
        // A detached fragment has no activity, so nothing is shown, yet true is still returned.
        val context = f.activity ?: return true
        val dialogBuilder = createIconAlertDialogBuilderFromIconProvider(context)
        if (user != null) {
            dialogBuilder.setTitle("@$screenName")
        }
        dialogBuilder.addMenu(R.string.menu_scroll_to_top, TPIcons.scrollToTop) {
            f.onClickToolbarScrollToTopButton()
        }
        dialogBuilder.addMenu(R.string.menu_scroll_to_bottom, TPIcons.scrollToBottom) {
            f.onClickToolbarScrollToBottomButton()
        }
        dialogBuilder.addMenu(R.string.menu_choose_tweets, TPIcons.selectMultipleTweets) {
            ShowMultiSelectActivityPresenter(f).showMultiSelectActivity(data)
        }
        dialogBuilder.addMenu(R.string.menu_mute, TPIcons.mute) {
            ShowMuteMenuPresenter(f).showMuteMenu(status)
        }
        if (user != null) {
            val blocksUserIdsRepository = AppCache.getBlocksUserIdsRepository(f.getTabAccountId())
            // The cache decides which entry appears: if user.id is in the tab account's block
            // list, the entry offers unblock confirmation; otherwise it offers block confirmation.
            if (blocksUserIdsRepository.isBlocking(user.id)) {
                dialogBuilder.addMenu(R.string.menu_delete_from_block_list, TPIcons.block) {
                    BlockUserPresenter(f).confirmUnblockUser(user) {
                        f.onAfterDestroyBlockUser(it)
                    }
                }
            } else {
                dialogBuilder.addMenu(R.string.menu_block_dots, TPIcons.block) {
                    BlockUserPresenter(f).confirmBlockUser(user) {
                        f.onAfterBlockUser(it)
                    }
                }
            }
        }
        // The entry exists only when status.source has an href attribute. The non-greedy group
        // captures the first quoted URL, which opens in the external browser, while the label
        // comes from getSourceName.
        StringUtil.extractMatchString("href=\"(.*?)\"", status.source, null)?.let { sourceUrl ->
            dialogBuilder.addMenu("${Twitter4JUtil.getSourceName(status.source)}", TPIcons.app) {
                f.fennoRiaActivity?.openExternalBrowser(sourceUrl)
            }
        }
        if (TkConfig.debugMode.value) {
            // The label joins the debug string with data.id in comma-grouped form.
            dialogBuilder.addMenu("${this.f.getString(R.string.menu_debug)}:${data.id.toCommaSeparatedString}", TPIcons.debugInfo) {
                ShowTweetDebugMenuPresenter(f).showDebugMenu(data)
            }
        }
        dialogBuilder.create().show()
        return true
    }
}
