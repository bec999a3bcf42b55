package com.fennoria.core

import android.app.Application
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import com.fennoria.auth_api.AccountProvider
import android.widget.Toast
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.Deck
import com.fennoria.domain.DeckType
import com.fennoria.domain.EditionType
import com.fennoria.domain.InstanceName
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.main_usecase_api.EditionDetector
import com.fennoria.shared_core.lifecycle.SingleLiveEvent
import com.fennoria.shared_core.util.orMainAccountIdWIN
import com.fennoria.shared_core.util.RemoteConfigRestrictionUtil
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import com.fennoria.core.repository.MstInstanceInfoRepository
import mastodon4j.api.entity.Instance
import mastodon4j.api.exception.MastodonException
import twitter4j.ResponseList
import twitter4j.Status

/**
 * What the main screen was opened for, from its intent's extras (the handle's default arguments).
 */
class MainActivityIntentData(handle: SavedStateHandle) {
    val deckType: DeckType = DeckType.fromInt(handle["FENNORIA_TYPE"] ?: DeckType.HOME.rawValue)

    /**
     * Tweet id, screen name or query, as deckType says.
     */
    val targetData: String? = handle["TARGET_DATA"]

    /**
     * The default id (the main account) when the intent names none.
     */
    val accountIdWINFromIntent = AccountIdWIN(
        AccountId(handle["ACCOUNT_ID"] ?: AccountId.DEFAULT_ID),
        handle.get<String>("INSTANCE_NAME")?.let { InstanceName(it) } ?: InstanceName.twitter
    )

    /**
     * The user whose timeline the screen shows, when it was opened for one.
     */
    val targetUserId: Long = handle["USER_ID"] ?: -1L
    val targetUserScreenNameWIN: ScreenNameWIN? =
        handle.get<String>("SCREEN_NAME")?.let { ScreenNameWIN.of(it, accountIdWINFromIntent.instanceName.rawValue) }
}

/**
 * State of the main screen shared by the activity and its pages: the deck, the current page, and
 * the events that the bottom toolbar and the pages send each other.
 */
class MainActivityViewModelImpl(application: Application, private val handle: SavedStateHandle) :
    AndroidViewModel(application), KoinComponent {

    private val logger = MyLogger("")
    val accountProvider: AccountProvider by inject()
    private val editionDetector: EditionDetector by inject()

    // bottom toolbar buttons
    val newTweetButtonClicked = SingleLiveEvent<Unit>()
    val searchButtonClicked = SingleLiveEvent<Unit>()
    val searchButtonLongClicked = SingleLiveEvent<Unit>()
    val homeButtonClicked = SingleLiveEvent<Unit>()
    val homeButtonLongClicked = SingleLiveEvent<Unit>()
    // call() hands null to the observers: those of reply and of the scroll-to-bottom long press take the value as typed here
    val replyButtonClicked = SingleLiveEvent<Unit?>()
    val notificationButtonClicked = SingleLiveEvent<Unit>()
    val listsButtonClicked = SingleLiveEvent<Unit>()
    val scrollToTopButtonClicked = SingleLiveEvent<Unit>()
    val scrollToTopButtonLongClicked = SingleLiveEvent<Unit>()
    val scrollToBottomButtonClicked = SingleLiveEvent<Unit>()
    val scrollToBottomButtonLongClicked = SingleLiveEvent<Unit?>()
    val reloadButtonClicked = SingleLiveEvent<Unit>()
    val reloadButtonLongClicked = SingleLiveEvent<Unit>()
    val imageOnlyButtonClicked = SingleLiveEvent<Unit>()
    val trendButtonClicked = SingleLiveEvent<Unit>()
    val trendButtonLongClicked = SingleLiveEvent<Unit>()
    val dmButtonClicked = SingleLiveEvent<Unit>()
    val jumpToOtherTabButtonClicked = SingleLiveEvent<BottomToolbarFunction>()
    val jumpToOtherTabButtonLongClicked = SingleLiveEvent<BottomToolbarFunction>()
    val fabEnabled = MutableLiveData<Boolean>()
    val fabClicked = SingleLiveEvent<Unit>()

    // side menu, toolbar and pager
    val showSideMenuEvent = SingleLiveEvent<Unit>()
    val closeSideMenuEvent = SingleLiveEvent<Unit>()
    val setupSideMenuEvent = SingleLiveEvent<Unit>()
    val bottomToolbarLoadingStateUpdated = SingleLiveEvent<Unit>()
    val unreadCountUpdated = SingleLiveEvent<Unit>()
    val notifyPagerDataSetChanged = SingleLiveEvent<Unit>()
    val cancelTask = SingleLiveEvent<Unit>()
    val changeAccountAndReboot = MutableLiveData<TPAccount>()

    // data removed in one page, for the other pages (status, user and tab ids)
    val bookmarkDataRemoved = SingleLiveEvent<Long>()
    val favoriteDataRemoved = SingleLiveEvent<Long>()
    val listMemberRemoved = SingleLiveEvent<Long>()
    val setLastLoadedTimeTo = SingleLiveEvent<PaneType>()

    /**
     * Messages for the activity to show: the account they are about and the text.
     */
    val snackbarOrToastMessage = SingleLiveEvent<Pair<AccountIdWIN, String>>()

    val intentData = MainActivityIntentData(handle)

    // getLiveData below puts the key in, so this is asked first
    private val pageWasSaved = handle.contains(KEY_CURRENT_PAGE)

    /**
     * Kept in the saved state, so the page survives the process being recreated.
     */
    val currentPage: MutableLiveData<Int> = handle.getLiveData(KEY_CURRENT_PAGE, 0)
    @JvmName("currentPageLiveData")
    fun getCurrentPage() = currentPage

    val deck: Deck = DeckImpl()

    // own lists and list memberships for the add-to-list menus of every page
    val listInfo = ListInfo()
    val mastodonListInfo = ListInfoForMastodon()
    val deckValue get() = deck.value
    val tabCount get() = deck.getSize()
    @JvmName("tabCountOf")
    fun getTabCount() = tabCount
    fun paneInfo(index: Int): PaneInfo = deck.value[index]
    val currentPaneInfo: PaneInfo? get() = deck.value.getOrNull(currentPage.value ?: 0)
    val currentPaneType: PaneType? get() = currentPaneInfo?.type

    /**
     * The tab's own account, or the screen's account for a tab that follows the main account.
     */
    val currentPaneAccountIdWIN: AccountIdWIN
        get() = currentPaneInfo?.accountIdWIN?.takeIf { it.isNotDefaultAccountId() }
            ?: intentData.accountIdWINFromIntent.orMainAccountIdWIN()
    val currentPaneAccountIdOrDefault: AccountId get() = currentPaneAccountIdWIN.accountId
    val currentPaneAccountInstanceName: InstanceName get() = currentPaneAccountIdWIN.instanceName

    val serviceType: ServiceType
        get() = if (intentData.accountIdWINFromIntent.orMainAccountIdWIN().instanceName.isTwitter()) ServiceType.Twitter else ServiceType.Mastodon

    val isHome get() = intentData.deckType == DeckType.HOME
    @JvmName("isHomeOf")
    fun isHome() = isHome

    val editionType: EditionType get() = editionDetector.editionType
    val isSearchEdition get() = editionType.isついぺんリサーチ()
    @JvmName("isSearchEditionOf")
    fun isSearchEdition() = isSearchEdition

    /**
     * The search edition, or a tab account whose in-app user timeline Remote Config turns off.
     */
    fun isSearchEditionOrUserTimelineRestricted(): Boolean =
        isSearchEdition || !RemoteConfigRestrictionUtil.isUserTimelinePermittedOrSpecialAccountId(logger, currentPaneAccountIdOrDefault)

    var enableShowcaseView = false

    /**
     * Height of the spacer under each list, in screen heights.
     */
    var dummySpacerRatio = 1.0
    @JvmName("dummySpacerRatioOf")
    fun getDummySpacerRatio() = dummySpacerRatio

    /**
     * The home deck of the screen's account (saved, or the default of its service). The first
     * page is the STARTUP_TAB extra, else the deck's start-up tab, unless a page was saved.
     */
    fun loadDeck() {
        if (!isHome) return loadTargetDeck()
        val accountIdWIN = intentData.accountIdWINFromIntent.orMainAccountIdWIN()
        DeckFactory(logger).loadOrDefaultDeck(accountIdWIN, serviceType).copyTo(deck)
        if (!pageWasSaved) {
            currentPage.value = handle.get<Int>("STARTUP_TAB") ?: deck.getStartupPaneIndex().coerceAtLeast(0)
        }
        logger.dd("deck of [$accountIdWIN]: ${deck.getSize()} tabs, page ${currentPage.value}")
    }

    /**
     * The deck of a screen opened for one target (a tweet, a user, a search text): the tabs of the
     * intent's deck type, set up from TARGET_DATA and the extras the openers put.
     */
    private fun loadTargetDeck() {
        val target = intentData.targetData
        fun pane(type: PaneType) = PaneInfoImpl(type).also {
            it.setAccountIdWIN(intentData.accountIdWINFromIntent.orMainAccountIdWIN())
            deck.add(it)
        }.param
        when (intentData.deckType) {
            // a tweet opened by its link shows in its conversation
            DeckType.CONVERSATION, DeckType.TWEET_DETAIL -> {
                pane(PaneType.TW_CONVERSATION).setStatusId(target?.toLongOrNull() ?: -1)
                if (handle.get<Boolean>("SHOW_QUOTED_TWEETS_TAB") == true) {
                    pane(PaneType.TW_QUOTED_TWEETS_OF_TWEET).setStatusId(target?.toLongOrNull() ?: -1)
                }
            }
            DeckType.RT_USERS -> pane(PaneType.TW_RT_USERS).setStatusId(target?.toLongOrNull() ?: -1)
            DeckType.USERTIMELINE -> {
                // the profile first; SHOW_PROFILE false opens on the tweets, SHOW_MEDIA_TAB on a media tab after them
                pane(PaneType.TW_PROFILE).setScreenName(target?.let(::ScreenName))
                pane(PaneType.TW_USER_TWEET).also {
                    it.setScreenName(target?.let(::ScreenName))
                    it.setSearchTargetStatusId(handle.get<Long>("SEARCH_TARGET_STATUS_ID") ?: -1)
                }
                val media = handle.get<Boolean>("SHOW_MEDIA_TAB") == true
                if (media) pane(PaneType.TW_USER_TWEET).also { it.setScreenName(target?.let(::ScreenName)); it.setUserTweetMediaTab(true) }
                if (!pageWasSaved && (media || handle.get<Boolean>("SHOW_PROFILE") == false)) currentPage.value = deck.getSize() - 1
            }
            DeckType.LIKE -> pane(PaneType.TW_LIKE).setScreenName(target?.let(::ScreenName))
            DeckType.QUOTED_TWEETS_OF_USER -> pane(PaneType.TW_QUOTED_TWEETS_OF_USER).setScreenName(target?.let(::ScreenName))
            DeckType.BLOCKS -> pane(PaneType.TW_BLOCKS)
            DeckType.FOLLOW -> pane(PaneType.TW_FOLLOW).setScreenName(target?.let(::ScreenName))
            DeckType.FOLLOWER -> pane(PaneType.TW_FOLLOWER).setScreenName(target?.let(::ScreenName))
            DeckType.SEARCH_USER -> pane(PaneType.TW_SEARCH_USER).setInitialSearchText(target)
            DeckType.SEARCH -> pane(PaneType.TW_SEARCH).setSearchName(target)
            DeckType.COLOR_LABEL_MEMBER -> pane(PaneType.TW_COLOR_LABEL_MEMBER).setColorId(handle.get<Long>("COLOR_ID") ?: -1)
            DeckType.DM_EVENT_THREAD_LIST -> pane(PaneType.TW_DM_EVENT_THREAD_LIST)
            DeckType.DM_EVENT_THREAD -> pane(PaneType.TW_DM_EVENT_THREAD).also {
                it.setUserId(handle.get<Long>("USER_ID") ?: -1)
                it.setScreenName(handle.get<String>("SCREEN_NAME")?.let(::ScreenName))
            }
            DeckType.USERLIST -> pane(PaneType.TW_LIST).also {
                it.setListId(handle.get<Long>("LIST_ID") ?: -1)
                it.setListName(handle.get<String>("LIST_NAME"))
            }
            DeckType.LIST_MEMBER -> pane(PaneType.TW_LIST_MEMBER).setListId(handle.get<Long>("LIST_ID") ?: -1)
            DeckType.LIST_SUBSCRIBERS -> pane(PaneType.TW_LIST_SUBSCRIBERS).setListId(handle.get<Long>("LIST_ID") ?: -1)
            DeckType.MST_USERTIMELINE -> pane(PaneType.MST_USER_TOOTS).also {
                it.setScreenName(target?.let(::ScreenName))
                it.setUserId(handle.get<Long>("USER_ID") ?: -1)
            }
            DeckType.MST_CONVERSATION -> pane(PaneType.MST_CONVERSATION).setStatusId(target?.toLongOrNull() ?: -1)
            DeckType.LISTS, DeckType.MYLISTS -> listOf(PaneType.TW_LISTS, PaneType.TW_LISTS_MEMBERSHIPS).forEach {
                pane(it).setScreenName(target?.let(::ScreenName))
            }
            else -> logger.ww("no deck for [${intentData.deckType}]")
        }
    }

    /**
     * On the retweeted-users screen: a user-tweets tab for each retweeting user after the tabs
     * there are, each user once. The home deck is left as it is.
     */
    // the unread rows of each pane, as its last load left them
    private val unreadCounts = HashMap<PaneInfo, Int>()

    fun setUnreadCount(paneInfo: PaneInfo, count: Int) {
        unreadCounts[paneInfo] = count
        unreadCountUpdated.call()
    }

    /**
     * Keeps the id of the newest DM a DM page has shown, for the current page's account: the new-DM
     * notification skips it and older ones.
     */
    fun setDMTopDataId(dataId: Long, tpi: FennoRiaInterface) {
        logger.dd("[$currentPaneAccountIdWIN] dm top data id[$dataId]")
        NotificationData.of(currentPaneAccountIdWIN, logger).dmTopDataId = dataId
    }

    fun addPagesForRetweetedUsers(retweets: ResponseList<Status>) {
        if (intentData.deckType != DeckType.RT_USERS) return
        val shown = deck.value.mapNotNull { it.param.screenName?.rawValue }.toSet()
        retweets.mapNotNull { it.user?.screenName }.distinct().filter { it !in shown }.forEach { screenName ->
            val paneInfo = PaneInfoImpl(PaneType.TW_USER_TWEET)
            paneInfo.param.setScreenName(ScreenName(screenName))
            paneInfo.setAccountIdWIN(intentData.accountIdWINFromIntent)
            deck.add(paneInfo)
        }
        notifyPagerDataSetChanged.call()
    }

    /**
     * The instance's information, from its cache file or else from the instance; null when
     * neither gives it.
     */
    suspend fun getInstanceInfo(instanceName: InstanceName): Instance? = try {
        MstInstanceInfoRepository(logger, instanceName).loadAsync(false)
    } catch (e: MastodonException) {
        logger.w(e)
        null
    }

    /**
     * The volume keys' account switch: the next (or previous) stored account, round the list,
     * becomes the current one and the screen restarts with it.
     */
    fun doChangeToNextOrPreviousAccount(tp: FennoRiaInterface, next: Boolean) {
        val accounts = tp.accountRepository.getAccounts()
        if (accounts.size < 2) return
        val index = accounts.indexOfFirst { it.accountIdWIN == accountProvider.mainAccountIdWIN }
        val account = accounts[(index + (if (next) 1 else accounts.size - 1)) % accounts.size]
        Toast.makeText(tp, tp.getString(com.fennoria.public_resource.R.string.changing_account_to, account.screenNameWIN.toString()), Toast.LENGTH_SHORT).show()
        changeAccountAndReboot.value = account
    }

    fun saveDeckIfHome() {
        if (isHome) deck.save(intentData.accountIdWINFromIntent)
    }

    fun showSnackbarOrToastWithAccountId(accountIdWIN: AccountIdWIN, message: String) {
        snackbarOrToastMessage.value = Pair(accountIdWIN, message)
    }

    fun showSnackbarOrToastWithAccountId(accountIdWIN: AccountIdWIN, @StringRes messageId: Int) {
        showSnackbarOrToastWithAccountId(accountIdWIN, getApplication<Application>().getString(messageId))
    }

    companion object {
        private const val KEY_CURRENT_PAGE = "currentPage"
    }
}
