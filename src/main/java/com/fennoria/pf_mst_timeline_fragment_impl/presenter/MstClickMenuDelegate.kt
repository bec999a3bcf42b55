/*
 * Fills the tap menu of a Mastodon toot row. addUserItems adds actions on the toot: vote, bookmark
 * toggle, emoji reaction, booster list and delete. It then adds one row for each distinct person.
 * addURLMediaItems adds one row per link in the body and one per media attachment. The actions are
 * handed to the bookmark, vote, emoji reaction and user-timeline presenters or to startTootAction.
 * The private helpers remove deleted rows and show the booster dialog.
 */
package com.fennoria.pf_mst_timeline_fragment_impl.presenter

import com.fennoria.db_api.listdata.MstStatusListData
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameUserWIN
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.TPIcons
import com.fennoria.domain.getBoostedStatusOrStatus
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.pf_mst_timeline_fragment_impl.MstTimelineFragment
import com.fennoria.pf_mst_timeline_fragment_impl.usecase.GetMstBoostedUsersUseCase
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import jp.quasatro.util.StringUtil
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Status

/**
 * The toot menu's rows about the toot and its people (vote, bookmark, emoji reaction, boosters,
 * delete, author, booster and mentions) and about its links and media.
 */
class MstClickMenuDelegate(private val f: TimelineFragment) {

    fun addUserItems(builder: IconAlertDialogBuilder, account: Account?, status: Status, data: Status) {
        // Voting and emoji reaction need an MstTimelineFragment; on other fragment types those
        // rows are left out.
        val mst = f as? MstTimelineFragment
        val poll = status.poll
        // The vote row appears only for a poll that is neither voted on nor expired.
        if (mst != null && poll != null && !poll.voted && !poll.expired) {
            builder.addMenu(R.string.choose_where_to_vote, TPIcons.polls) { VoteToPollPresenter(mst).showSelectionDialog(status) }
        }
        // Exactly one bookmark row is added: removal when the toot is bookmarked, otherwise
        // adding.
        if (status.isBookmarked) {
            builder.addMenu(R.string.menu_delete_bookmark, TPIcons.deleteBookmark) { MstBookmarkPresenter(f).unbookmarkWithConfirmDialogIfNeeded(status) }
        } else {
            builder.addMenu(R.string.menu_add_bookmark, TPIcons.addBookmark) { MstBookmarkPresenter(f).bookmarkWithConfirmDialogIfNeeded(status) }
        }
        if (mst != null) {
            builder.addMenu(R.string.menu_emoji_reaction, TPIcons.emojiReactionDrawableRes) {
                // Runs in the fragment's coroutine target, and the instance check's result is
                // passed along to the presenter.
                mst.coroutineTarget.launch {
                    val presenter = ShowEmojiReactionSubMenuPresenter(mst)
                    presenter.startEmojiReactionOrShowSubMenu(status, presenter.isEmojiReactionEnabledInstance())
                }
            }
        }
        // The boosters row appears only when the toot has at least one boost.
        if (status.reblogsCount > 0) {
            builder.addMenu(R.string.menu_show_rt_users, TPIcons.users) { showBoostedUsers(status) }
        }
        val win = f.tabAccountIdWIN
        // Delete is offered only when the account is the tab account itself.
        if (account != null && account.id == win.accountId.value) {
            builder.addMenu(R.string.common_delete, TPIcons.delete) {
                f.confirmTootAction(R.string.delete_confirm_message) {
                    // removeRows is passed as afterDone, so the deleted toot's rows leave the list
                    // instead of being reloaded.
                    f.startTootAction(status, R.string.deleted_message, { removeRows(status.id) }) { client -> client.statuses.deleteStatus(status.id) }
                }
            }
        }

        // 投稿者、ブーストした人、メンション
        val users = listOfNotNull(account, data.account.takeIf { data.reblog != null })
            .map { ScreenNameUserWIN(it, win.instanceName) } +
            status.mentions.map { ScreenNameUserWIN(ScreenNameWIN(ScreenName(it.acct), win.instanceName), it.id, null) }
        // The people are the account, then the row's own account only when the row is a boost (the
        // booster), then each mention. With distinctBy userId, a toot by A boosted by B that
        // mentions A and C gives @A, @B and @C.
        for (user in users.distinctBy { it.userId }) {
            builder.addMenu("@" + user.screenNameWIN.screenName.rawValue, TPIcons.user) {
                ShowMstUserTimelinePresenter(f).showUserTimeline(user, false)
            }
        }
    }

    /**
     * Takes the attributes of each <a> tag and drops any whose text contains "mention" or
     * "hashtag" anywhere. It reads the href from the rest and unescapes HTML entities, so &amp; in
     * an href becomes &.
     */
    fun addURLMediaItems(builder: IconAlertDialogBuilder, status: Status) {
        // 本文のリンク (メンションとハッシュタグを除く)
        val links = Regex("<a\\s([^>]*)>").findAll(status.content).map { it.groupValues[1] }
            .filter { !it.contains("mention") && !it.contains("hashtag") }
            .mapNotNull { Regex("href=\"([^\"]*)\"").find(it)?.groupValues?.get(1)?.let { href -> StringUtil.unescapeHtmlSpecialChars(href) } }
        // distinct keeps one row when the same link appears twice in the body.
        for (url in links.distinct()) {
            builder.addMenu(url, TPIcons.viewUrl) { f.fennoRiaActivity?.openExternalBrowser(url) }
        }
        // Each attachment row is labelled by its url and passes its index, so the viewer opens
        // that item.
        status.mediaAttachments.forEachIndexed { index, media ->
            builder.addMenu(media.url, TPIcons.picture) {
                f.mediaUrlPresenter.openMediaForMastodon(f.requireActivity(), f, status, index)
            }
        }
    }

    /**
     * Same match as in MstBookmarkPresenter: the toot's own row and every row that boosts it.
     */
    private fun removeRows(statusId: Long) {
        f.viewModel.statusListOperator.removeListData { it is MstStatusListData && it.status.getBoostedStatusOrStatus().id == statusId }
        f.viewModel.notifyListDataChanged()
    }

    /**
     * The accounts that boosted the toot; a tap opens that user's toots.
     */
    private fun showBoostedUsers(status: Status) {
        f.coroutineTarget.launch {
            val useCase = GetMstBoostedUsersUseCase(f.logger)
            // A null result from runWithMastodonInstanceFragment ends the coroutine, so no dialog
            // is shown.
            val users = FragmentCoroutineUtil.runWithMastodonInstanceFragment(f, null) {
                useCase.fetchBoostedUsers(f.tabAccountIdWIN, status.id)
            } ?: return@launch
            val builder = f.requireContext().createIconAlertDialogBuilderFromIconProvider()
            builder.setTitle(R.string.menu_show_rt_users)
            for (user in users) {
                builder.addMenu("@" + user.acct, TPIcons.user) {
                    ShowMstUserTimelinePresenter(f).showUserTimeline(ScreenNameUserWIN(user, f.tabAccountIdWIN.instanceName), false)
                }
            }
            // The shown dialog is handed to setCurrentDialog.
            f.setCurrentDialog(builder.create().also { it.show() })
        }
    }
}
