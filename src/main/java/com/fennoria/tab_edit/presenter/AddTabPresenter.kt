/*
 * Builds the "add tab" dialog for the tab edit screen, with one entry for each kind of pane that
 * can still be added given the edition, the main account's service and the registered accounts.
 * Some entries add a PaneInfoImpl to activity.mDeck at once. Others open a second dialog (account
 * picker, list picker or saved-search picker) that adds the pane when the user chooses. Every add
 * changes the deck list in place and then assigns mDeck.value to itself, so observers of mDeck see
 * the change. Saved searches are fetched once and cached in this presenter for later opens of the
 * search entry.
 */
package com.fennoria.tab_edit.presenter

import androidx.lifecycle.lifecycleScope
import com.fennoria.core.DeckFactory
import com.fennoria.core.PaneInfoImpl
import com.fennoria.core.PaneInfoPropertyCollection
import com.fennoria.core.util.TPCoroutineUtil
import com.fennoria.domain.AccountId
import com.fennoria.domain.Deck
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.isNotMainAccountId
import com.fennoria.tab_edit.R
import com.fennoria.tab_edit.TabEditActivity
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import twitter4j.ResponseList
import twitter4j.SavedSearch

class AddTabPresenter(val activity: TabEditActivity) {
    /**
     * Created lazily, so the list presenters exist only after a list entry or its account picker
     * is first used.
     */
    private val addTwitterListPresenter: AddTwitterListPresenter by lazy {
        AddTwitterListPresenter(activity)
    }
    internal val addMastodonListPresenter: AddMastodonListPresenter by lazy {
        AddMastodonListPresenter(activity)
    }
    /**
     * Set only when a fetch returns a non-empty list, so a failed or empty fetch makes the next
     * tap on the search entry fetch again; nothing shown here clears it.
     */
    private var mLastLoadedSearch: ResponseList<SavedSearch>? = null
    /**
     * Replaced on each showTabAddActionMenu call; list-entry callbacks read it to close the add
     * dialog once a list picker takes over.
     */
    private var mAddTabTypeSelectDialog: IconAlertDialog? = null

    /**
     * Returns Mastodon accounts, other than the main one, that have no pane of paneType in the
     * deck yet, compared by accountIdWIN. Example: accounts main M1, M2, M3 and the deck holds an
     * MST_NOTIFICATIONS pane for M2, so for MST_NOTIFICATIONS the result is [M3].
     */
    private fun getRemainAccountsOf(deck: Deck, paneType: PaneType): List<TPAccount> {
        val mainAccountId = activity.mainAccountIdWIN
        val remainAccounts = activity.accountRepository.getAccounts().filter {
            (it.instanceName.isMastodon() && it.accountIdWIN != mainAccountId)
        }
        // With no candidate accounts there is nothing to subtract, so the deck scan is skipped.
        if (remainAccounts.isEmpty()) {
            return listOf()
        }
        // Panes on the main account are left out; the main account is already excluded above.
        val alreadyAddedAccountIds = deck.value
            .filter { it.type == paneType && it.accountIdWIN.isNotMainAccountId() }
            .map { it.accountIdWIN }.toSet()
        return remainAccounts.filter { !alreadyAddedAccountIds.contains(it.accountIdWIN) }
    }

    private fun loadSavedSearch() {
        // Runs in the activity's lifecycle scope and fetches through the default account with a
        // non-cancelable "Loading..." style call. Null means the fetch failed and a common error
        // is shown; an empty list shows nothing.
        activity.lifecycleScope.launch {
            TPCoroutineUtil.runWithTwitterInstance(
                activity,
                MyLogger(""),
                AccountId.DEFAULT,
                "Loading...",
                false,
                { twitter ->
                    twitter.savedSearches
                }
            ) { list, context ->
                when {
                    list == null -> {
                        CoroutineUtil.showCommonErrorMessageToastOrDialog(context, null)
                    }
                    list.size == 0 -> {
                    }
                    else -> {
                        // Cached before showing so reopening the search entry reuses this list
                        // without another fetch.
                        mLastLoadedSearch = list
                        showSearchSelectAndAddMenu(list)
                    }
                }
            }
        }
    }

    /**
     * Lets the user pick one of remainAccounts; the new pane of the given type gets that account's
     * id joined with its instance name as accountIdWIN.
     */
    internal fun showMastodonHomeAccountSelectAndAddMenu(remainAccounts: List<TPAccount>, type: PaneType) {
        activity.mainUseCaseProvider.showAccountSelectDialog(
            activity,
            activity.lifecycleScope,
            activity.accountProvider.mainAccountScreenNameWIN,
            ServiceType.Mastodon,
            remainAccounts
        ) {
            MyLog.d("add account: [${it.screenName}][${it.accountIdWIN}]")
            val info = PaneInfoImpl(type).also { pane ->
                pane.accountIdWIN = it.accountId.withInstance(it.instanceName)
            }
            // The list is changed in place, so the self-assignment below is what pushes the change
            // to observers; if mDeck.value is null the add is skipped.
            activity.mDeck.value?.add(info)
            activity.dumpDeck(" home added")
            activity.mDeck.value = activity.mDeck.value
        }
    }

    /**
     * One menu entry per saved search; choosing an entry adds a TW_SEARCH pane carrying that
     * search's id, name and query.
     */
    internal fun showSearchSelectAndAddMenu(list: ResponseList<SavedSearch>) {
        activity.createIconAlertDialogBuilderFromIconProvider().apply {
            setTitle(R.string.add_search_tab)
            list.forEach { search ->
                addMenu(search.name) {
                    PaneInfoImpl(PaneType.TW_SEARCH).also { pane ->
                        pane.param.setSearchId(search.id)
                        pane.param.setSearchName(search.name)
                        pane.param.setSearchQuery(search.query)
                        activity.mDeck.value?.add(pane)
                        activity.dumpDeck(" search added")
                        activity.mDeck.value = activity.mDeck.value
                    }
                }
            }
        }.create().show()
    }

    /**
     * Adds the entry only when at least one Mastodon account still lacks a pane of this type. Both
     * `!!` require PaneInfoPropertyCollection to hold an entry with an icon for the type, or a
     * NullPointerException is thrown.
     */
    private fun IconAlertDialogBuilder.addAnotherAccountTab(deck: Deck, type: PaneType, title: String) {
        val remainAccounts = getRemainAccountsOf(deck, type)
        if (remainAccounts.isNotEmpty()) {
            val property = PaneInfoPropertyCollection[type]!!
            addMenu(title, property.iconId!!) {
                showMastodonHomeAccountSelectAndAddMenu(remainAccounts, type)
            }
        }
    }

    /**
     * Twitter counterpart of the Mastodon picker. The chosen account is destructured (third
     * component is the account id, fourth the screen name) and the pane stores the plain accountId
     * rather than accountIdWIN.
     */
    private fun showTwitterTimelineAccountSelectAndAddMenu(remainAccounts: List<TPAccount>) {
        activity.mainUseCaseProvider.showAccountSelectDialog(
            activity,
            activity.lifecycleScope,
            activity.accountProvider.mainAccountScreenNameWIN,
            ServiceType.Twitter,
            remainAccounts
        ) { (_, _, accountId, screenName) ->
            MyLog.d("add account: [$screenName][$accountId]")
            val info = PaneInfoImpl(PaneType.TW_HOME_TIMELINE).also { pane ->
                pane.accountId = accountId
            }
            activity.mDeck.value?.add(info)
            activity.dumpDeck(" timeline added")
            activity.mDeck.value = activity.mDeck.value
        }
    }

    fun showTabAddActionMenu() {
        activity.createIconAlertDialogBuilderFromIconProvider().apply {
            setTitle(R.string.add_tab)
            val editionType = activity.editionDetector.editionType
            // Because apply is inline, this return leaves showTabAddActionMenu itself, so no
            // dialog is built or shown when there is no deck.
            val deck = activity.mDeck.value ?: return
            val mainTwitterAccount = activity.mainAccountIdWIN.instanceName.isTwitter()
            val mainMastodonAccount = !mainTwitterAccount
            val allAccounts = activity.accountRepository.getAccounts()
            // Service marks prefix titles only in the full edition with both services registered,
            // for example "(T)" + timeline name + "..."; otherwise both marks are empty.
            val (mastodonMark, twitterMark) = if (editionType.isFull()) {
                // Full Edition: 複数サービス対応
                if (allAccounts.any { it.instanceName.isTwitter() } &&
                    allAccounts.any { it.instanceName.isMastodon() }
                ) {
                    Pair("(M)", "(T)") // Twitter/Mastodon 両方登録済の場合だけ表示
                } else {
                    Pair("", "")
                }
            } else {
                Pair("", "")
            }
            // Twitter
            if (editionType.isFull()) {
                // Same subtraction as getRemainAccountsOf, but over Twitter accounts,
                // TW_HOME_TIMELINE panes and plain accountId.
                allAccounts.filter { it.instanceName.isTwitter() }.let { twitterAccounts ->
                    if (twitterAccounts.isNotEmpty()) {
                        val mainAccountId = activity.mainAccountIdWIN
                        val remainAccounts = twitterAccounts.filter {
                            it.accountIdWIN != mainAccountId
                        }
                        val alreadyAddedAccountIds = deck.value
                            .filter { it.type == PaneType.TW_HOME_TIMELINE && it.accountId.isNotMainAccountId() }
                            .map { it.accountId }.toSet()
                        // Only accounts left after removing both the main account and those with a
                        // timeline pane are offered; if none remain the entry is omitted.
                        val remainAccounts2 = remainAccounts.filter { !alreadyAddedAccountIds.contains(it.accountId) }
                        if (remainAccounts2.isNotEmpty()) {
                            val title = twitterMark + activity.getString(R.string.pane_name_timeline) + "..."
                            addMenu(title, TPIcons.homeTab) {
                                showTwitterTimelineAccountSelectAndAddMenu(remainAccounts2)
                            }
                        }
                    }
                }
            }
            // With two or more Twitter accounts, tapping the entry opens the main account's lists
            // and the right icon opens a picker over all Twitter accounts, main included; only
            // this branch closes the add dialog afterwards.
            if (mainTwitterAccount) {
                allAccounts.filter { it.instanceName.isTwitter() }.let { twitterAccounts ->
                    if (twitterAccounts.size >= 2) {
                        val title = twitterMark + activity.getString(R.string.pane_name_lists) + "..."
                        addMenu(title, TPIcons.listsView.icon) {
                            addTwitterListPresenter.showListSelectMenuForAccount(activity.mainAccountId)
                            mAddTabTypeSelectDialog?.dismiss()
                        }.setRightIcon(TPIcons.users) {
                            activity.mainUseCaseProvider.showAccountSelectDialog(
                                activity,
                                activity.lifecycleScope,
                                activity.accountProvider.mainAccountScreenNameWIN,
                                ServiceType.Twitter,
                                twitterAccounts
                            ) {
                                MyLog.dd("account:$it")
                                addTwitterListPresenter.showListSelectMenuForAccount(it.accountId)
                                mAddTabTypeSelectDialog?.dismiss()
                            }
                        }
                    } else {
                        val title = twitterMark + activity.getString(R.string.pane_name_lists) + "..."
                        addMenu(title, TPIcons.listsView.icon) {
                            addTwitterListPresenter.showListSelectMenuForAccount(activity.mainAccountId)
                        }
                    }
                }
            }
            // Uses the cached saved searches when present and fetches them otherwise.
            if (mainTwitterAccount) {
                val title = twitterMark + activity.getString(R.string.pane_name_search) + "..."
                addMenu(title, TPIcons.search) {
                    mLastLoadedSearch?.let {
                        showSearchSelectAndAddMenu(it)
                    } ?: run {
                        loadSavedSearch()
                    }
                }
            }
            // Each of these six Mastodon entries appears only if some non-main Mastodon account
            // has no pane of that type.
            if (editionType.isぞーぺんorFull()) {
                addAnotherAccountTab(
                    deck, PaneType.MST_HOME_TIMELINE,
                    mastodonMark + activity.getString(R.string.pane_name_search_edition_home) + "..."
                )
                addAnotherAccountTab(
                    deck, PaneType.MST_NOTIFICATIONS,
                    mastodonMark + activity.getString(R.string.pane_name_notifications) + "..."
                )
                addAnotherAccountTab(
                    deck, PaneType.MST_LOCAL_TIMELINE,
                    mastodonMark + activity.getString(R.string.pane_name_local_timeline) + "..."
                )
                addAnotherAccountTab(
                    deck, PaneType.MST_PUBLIC_TIMELINE,
                    mastodonMark + activity.getString(R.string.pane_name_public_timeline) + "..."
                )
                addAnotherAccountTab(
                    deck, PaneType.MST_FAVORITE,
                    mastodonMark + activity.getString(R.string.pane_name_favorite_favorite) + "..."
                )
                addAnotherAccountTab(
                    deck, PaneType.MST_BOOKMARK,
                    mastodonMark + activity.getString(R.string.pane_name_bookmark) + "..."
                )
            }
            // mastodon lists
            if (mainMastodonAccount) {
                // With two or more Mastodon accounts the right icon offers an account picker, and
                // choosing a list source closes the add dialog; with one account the entry goes
                // straight to the main account's lists.
                allAccounts.filter { it.instanceName.isMastodon() }.let { mastodonAccounts ->
                    if (mastodonAccounts.size >= 2) {
                        // アカウントが2つ以上ならメニューでアカウント選択
                        val title = mastodonMark + activity.getString(R.string.pane_name_lists) + "..."
                        addMenu(title, TPIcons.listsView.icon) {
                            addMastodonListPresenter.showListSelectMenuForAccount(activity.mainAccountIdWIN)
                            mAddTabTypeSelectDialog?.dismiss()
                        }.setRightIcon(TPIcons.users) {
                            activity.mainUseCaseProvider.showAccountSelectDialog(
                                activity,
                                activity.lifecycleScope,
                                activity.accountProvider.mainAccountScreenNameWIN,
                                ServiceType.Mastodon,
                                mastodonAccounts
                            ) {
                                MyLog.dd("account:$it")
                                addMastodonListPresenter.showListSelectMenuForAccount(it.accountIdWIN)
                                mAddTabTypeSelectDialog?.dismiss()
                            }
                        }
                    } else {
                        // アカウントが1つならそのままリストリスト表示
                        val title = mastodonMark + activity.getString(R.string.pane_name_lists) + "..."
                        addMenu(title, TPIcons.listsView.icon) {
                            addMastodonListPresenter.showListSelectMenuForAccount(activity.mainAccountIdWIN)
                        }
                    }
                }
            }
            // 未追加のPaneType
            val deckFactory = DeckFactory(MyLogger(""))
            // Offers each default home pane for the current service type that the deck does not
            // already contain, judged by the pane's own equality.
            deckFactory.getHomeAvailablePanes(activity.serviceType)
                .value
                .forEach { paneInfo ->
                    if (!deck.value.contains(paneInfo)) {
                        // デフォルトアカウントのホームタブは対象外
                        if (paneInfo.isDefaultAccountHomeTab()) {
                            MyLog.dd("ホーム(タイムライン)は対象外")
                            return@forEach
                        }
                        addMenu(
                            title = paneInfo.getDefaultPageTitle(activity),
                            iconId = paneInfo.iconId,
                        ) {
                            // Adds this exact default paneInfo to the deck captured when the menu
                            // was built, then reassigns it to notify observers.
                            deck.add(paneInfo)
                            activity.mDeck.value = deck
                        }
                    }
                }
            // show dialog
            mAddTabTypeSelectDialog = create()
            mAddTabTypeSelectDialog?.show()
        }
    }
}
