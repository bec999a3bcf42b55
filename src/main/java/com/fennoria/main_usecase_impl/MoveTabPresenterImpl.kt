/*
 * Every move ends in moveToIndex, which writes a position in viewModel.deckValue to
 * viewModel.currentPage. A lookup with no match returns -1 and leaves the page as it is. Account
 * ids are compared only after resolved() turns the default id into the screen's own account, so
 * callers can pass AccountIdWIN.DEFAULT. The "OrStartActivity" methods fall back to opening a new
 * main screen with a matching deck when no tab fits, except the Mastodon notifications case, which
 * only logs.
 */
package com.fennoria.main_usecase_impl

import android.content.Intent
import com.fennoria.core.FennoRiaInterface
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.DeckType
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TabId
import com.fennoria.main_usecase_api.MoveTabPresenter
import com.fennoria.shared_core.util.orMainAccountIdWIN
import com.fennoria.timeline_fragment_api.SearchTimelineFragmentInterface

/**
 * Moves the pager of the main screen to a page of its deck; the screen's pager follows
 * viewModel.currentPage.
 */
class MoveTabPresenterImpl(private val tp: FennoRiaInterface) : MoveTabPresenter {
    /**
     * Both are read once, when the presenter is built, from the screen it serves.
     */
    private val logger = tp.logger
    private val viewModel = tp.viewModel

    /**
     * A pane without an account of its own belongs to the account the screen was opened for.
     */
    private fun AccountIdWIN.resolved(): AccountIdWIN =
        if (isDefaultAccountId()) viewModel.intentData.accountIdWINFromIntent.orMainAccountIdWIN() else this

    private fun moveToIndex(index: Int): Boolean {
        // indexOfFirst gives -1 when no pane matches; that case reports false and keeps the
        // current page.
        if (index < 0) return false
        logger.dd("move to tab[$index]")
        viewModel.currentPage.value = index
        return true
    }

    override fun moveToTab(paneType: PaneType, accountIdWIN: AccountIdWIN, filter: ((PaneInfo) -> Boolean)?): Boolean {
        val target = accountIdWIN.resolved()
        // A null filter compares as null != false and accepts every pane. Both sides are resolved,
        // so a DEFAULT pane matches the screen's own account.
        return moveToIndex(viewModel.deckValue.indexOfFirst {
            it.type == paneType && it.accountIdWIN.resolved() == target && filter?.invoke(it) != false
        })
    }

    override fun moveToOtherTab(tabId: TabId?): Boolean {
        // A null tabId reports false without a lookup.
        tabId ?: return false
        // The pane-to-tab-id map is rebuilt on each call for the screen's resolved account.
        val tabIds = tp.tabDataStore.deckToTabIdMap(AccountIdWIN.DEFAULT.resolved(), viewModel.deck)
        return moveToIndex(viewModel.deckValue.indexOfFirst { tabIds[it] == tabId.value })
    }

    override fun moveToHomeTab() {
        // The result is ignored: a deck with no default-account home tab leaves the page
        // unchanged.
        moveToIndex(viewModel.deckValue.indexOfFirst { it.isDefaultAccountHomeTab })
    }

    /**
     * The search tab of the deck searches the text (if any); without one a search screen opens.
     */
    override fun moveToSearchTabOrStartActivity(searchText: String?) {
        val isTwitter = viewModel.serviceType == ServiceType.Twitter
        if (moveToTab(if (isTwitter) PaneType.TW_SEARCH else PaneType.MST_SEARCH, AccountIdWIN.DEFAULT)) {
            // Found with no text: the move alone is the whole job.
            searchText ?: return
            // Only a current fragment that implements the search interface gets the text;
            // otherwise the text is dropped.
            tp.getCurrentFragmentAs(SearchTimelineFragmentInterface::class.java)?.doStartSearch(searchText)
            return
        }
        // Twitter passes the text as the "TARGET_DATA" extra only when there is some. Mastodon
        // always passes a string, "" when none was given.
        val intent = if (isTwitter) {
            tp.activityProvider.createMainActivityIntent(tp, DeckType.SEARCH, AccountId.DEFAULT)
                .also { i -> searchText?.let { i.putExtra("TARGET_DATA", it) } }
        } else {
            tp.activityProvider.createMainActivityIntentForMastodonSearch(tp, viewModel.currentPaneAccountIdWIN, searchText ?: "")
        }
        tp.startActivity(intent)
    }

    override fun moveToReplyTabOrStartActivity() {
        moveToTabOrStart(PaneType.TW_REPLY, DeckType.REPLY)
    }

    /**
     * Mastodon's notifications tab; Twitter's replies take its place.
     */
    override fun moveToNotificationTabOrStartActivity() {
        // On Twitter the replies tab stands in. On Mastodon a missing tab starts no screen and
        // only logs a warning.
        if (viewModel.serviceType == ServiceType.Twitter) return moveToReplyTabOrStartActivity()
        if (!moveToTab(PaneType.MST_NOTIFICATIONS, AccountIdWIN.DEFAULT)) logger.ww("no notifications tab")
    }

    override fun moveToDMTabOrStartActivity() {
        moveToTabOrStart(PaneType.TW_DM_EVENT_THREAD_LIST, DeckType.DM_EVENT_THREAD_LIST)
    }

    /**
     * The tweets tab of the account; else the account's own tweets on a new screen.
     */
    override fun moveToTweetTabOrStartActivity(accountId: AccountId) {
        // The pane is looked up under this account with the instance of the pane now shown.
        if (moveToTab(PaneType.TW_USER_TWEET, AccountIdWIN(accountId, viewModel.currentPaneAccountInstanceName))) return
        // A default id is swapped for the main account only to find the screen name; the intent
        // still gets the original accountId.
        val accountIdOrMain = if (accountId.isDefaultAccountId()) tp.accountProvider.mainAccountId else accountId
        tp.startActivity(
            tp.activityProvider.createMainActivityIntentForUser(
                tp, accountId, tp.accountProvider.getMyScreenNameOfTwitter(accountIdOrMain), false
            )
        )
    }

    private fun moveToTabOrStart(paneType: PaneType, deckType: DeckType) {
        // Shared by replies and DMs: move to the tab if the deck has it, else open a new main
        // screen with that deck type.
        if (moveToTab(paneType, AccountIdWIN.DEFAULT)) return
        val intent: Intent = tp.activityProvider.createMainActivityIntent(tp, deckType, AccountId.DEFAULT)
        tp.startActivity(intent)
    }
}
