package com.fennoria.timeline_fragment_impl

import android.app.Application
import android.content.Context
import android.os.Bundle

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope

import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.core.LastMastodonRequestDelegate
import com.fennoria.core.LastTwitterRequestDelegate
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core.PaneInfoImpl
import com.fennoria.db_api.TabDataStore
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.InstanceName
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.TabId
import com.fennoria.domain.TPAccount
import com.fennoria.pf_timeline_fragment_api.PagerFragmentViewModel
import com.fennoria.shared_core.EventBus
import com.fennoria.shared_core.util.NetworkUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.timeline.usecase.NewDMTopDataLoader

import jp.quasatro.util.MyLogger

import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

import twitter4j.Paging
import twitter4j.RateLimitStatus
import twitter4j.Status

/**
 * The state of one page of the pager: its pane and tab account (from the arguments that
 * PagerFragmentImpl.setPaneInfo made), whether it is alive and running a job, when it last loaded,
 * the profile of its last request, and the new-tweet ids for complementing.
 */
class PagerFragmentViewModelImpl(
    application: Application,
    private val handle: SavedStateHandle
) : AndroidViewModel(application), PagerFragmentViewModel, KoinComponent {

    private val accountProvider: AccountProvider by inject()
    private val accountRepository: AccountRepository by inject()
    private val firebaseAnalytics: FirebaseAnalyticsCompat? by lazy { getKoin().getOrNull<FirebaseAnalyticsCompat>() }
    private val eventBus: EventBus by inject()
    private val tabDataStore: TabDataStore by inject { parametersOf(logger) }

    override lateinit var paneInfo: PaneInfo
        private set

    // The page's index in the pager.
    private var position = -1

    override val logger: MyLogger by lazy {
        MyLogger(if (::paneInfo.isInitialized) "[${paneInfo.type}@$position]: " else "[-]: ")
    }

    val paneType: PaneType
        get() = paneInfo.type

    fun onCreate(args: Bundle) {
        paneInfo = PaneInfoImpl.fromJson(handle.get<String>(KEY_PANE_INFO_JSON) ?: args.getString(KEY_PANE_INFO_JSON)!!)
        position = args.getInt("position", -1)
        mLastLoadedTime = handle.get<Long>(KEY_LAST_LOADED_TIME) ?: 0L
    }

    /**
     * Stores the pane info, changed by the page, as the JSON this page is made again from.
     */
    override fun recreatePaneInfoJson() {
        handle[KEY_PANE_INFO_JSON] = paneInfo.toJsonText()
    }

    fun isCurrentFragment(index: Int): Boolean = index == position

    //--------------------------------------------------
    // alive / job state
    //--------------------------------------------------

    private var mFragmentAlive = false
    override val isFragmentAlive: Boolean
        get() = mFragmentAlive

    fun setMFragmentAlive(alive: Boolean) {
        mFragmentAlive = alive
    }

    private var mCurrentJobRunning = false
    override val isCurrentJobRunning: Boolean
        get() = mCurrentJobRunning

    fun setCurrentJobRunning() {
        mCurrentJobRunning = true
    }

    fun clearCurrentJobInfo() {
        mCurrentJobRunning = false
    }

    /**
     * True while a load of this page runs; the page shows it on the toolbar.
     */
    val toolbarLoading = MutableLiveData<Boolean>()

    //--------------------------------------------------
    // tab account
    //--------------------------------------------------

    /**
     * A tab with no account of its own (the default account id) follows the main account.
     */
    override val isVirtualAccount: Boolean
        get() = paneInfo.accountIdWIN.isDefaultAccountId()

    override val tabAccountIdWIN: AccountIdWIN
        get() = if (isVirtualAccount) accountProvider.mainAccountIdWIN else paneInfo.accountIdWIN

    override val tabAccount: TPAccount?
        get() = accountRepository.getAccountByAccountId(tabAccountIdWIN)

    override val tabAccountScreenNameWIN: ScreenNameWIN
        get() = tabAccount?.screenNameWIN
            ?: ScreenNameWIN.of(accountProvider.getMyScreenNameOfTwitter(tabAccountIdWIN.accountId)?.toString() ?: "", tabAccountInstanceName.rawValue)

    override val tabAccountInstanceName: InstanceName
        get() = tabAccountIdWIN.instanceName

    private var mTabId: TabId? = null

    /**
     * The id of this tab's stored rows, made on first use; null for a pane whose rows are not
     * stored.
     */
    @JvmName("getTabIdOrCreateFun")
    fun getTabIdOrCreate(): TabId? {
        mTabId?.let { return it }
        val tabKey = paneInfo.tabKey ?: return null
        return tabDataStore.getTabIdOrCreate(tabAccountIdWIN, tabKey).also { mTabId = it }
    }

    val tabIdOrCreate: TabId?
        get() = getTabIdOrCreate()

    //--------------------------------------------------
    // last loaded time
    //--------------------------------------------------

    var mLastLoadedTime = 0L

    /**
     * 0 means now.
     */
    override fun setLastLoadedTime(lastLoadedTimeIn: Long) {
        mLastLoadedTime = if (lastLoadedTimeIn == 0L) System.currentTimeMillis() else lastLoadedTimeIn
        handle[KEY_LAST_LOADED_TIME] = mLastLoadedTime
    }

    val elapsedSecSinceLastLoaded: Long
        get() = (System.currentTimeMillis() - mLastLoadedTime) / 1000

    @JvmName("getElapsedSecSinceLastLoadedFun")
    fun getElapsedSecSinceLastLoaded(): Long = elapsedSecSinceLastLoaded

    /**
     * The initial DB load of a page other than the one shown waits, longer the farther it is, so
     * the shown page loads first.
     */
    suspend fun delayForInitialDBLoad(mainActivityViewModel: MainActivityViewModelImpl) {
        val current = mainActivityViewModel.currentPage.value ?: 0
        if (position < 0 || position == current) return
        delay(INITIAL_DB_LOAD_DELAY_MS * abs(position - current))
    }

    //--------------------------------------------------
    // request profile
    //--------------------------------------------------

    val lastTwitterRequestDelegate by lazy { LastTwitterRequestDelegate(logger) }
    val lastMastodonRequestDelegate by lazy { LastMastodonRequestDelegate(logger) }

    override val lastRateLimitStatus: RateLimitStatus?
        get() = lastTwitterRequestDelegate.lastRateLimitStatus

    override val lastTwitterRequestElapsedTime: Long?
        get() = lastTwitterRequestDelegate.lastTwitterRequestElapsedTime

    override fun firebaseAnalyticsSelectItem(itemName: String) {
        firebaseAnalytics?.selectItem("/${paneInfo.type}/$itemName")
    }

    //--------------------------------------------------
    // new tweets
    //--------------------------------------------------

    private val _newComplementTweetIdsEvent = MutableSharedFlow<List<Long>>()
    val newComplementTweetIdsEvent: Flow<List<Long>> = _newComplementTweetIdsEvent

    /**
     * The ids of the tweets just loaded, for the page to complement (replies, translations...).
     */
    fun sendNewComplementTweetIdsEvent(newTweets: List<Status>) {
        if (newTweets.isEmpty()) return
        val ids = newTweets.map { it.id }
        viewModelScope.launch {
            _newComplementTweetIdsEvent.emit(ids)
        }
    }

    /**
     * Looks for a new mention of the tab account, at most once per interval for each account, and
     * tells the main screen through the EventBus when there is one.
     */
    fun startNewReplyTopDataLoaderIfTimeHasElapsed(mainActivityViewModel: MainActivityViewModelImpl, context: Context) {
        val accountIdWIN = tabAccountIdWIN
        if (!timeHasElapsed(sReplyLoaderStartedAt, accountIdWIN)) return
        mainActivityViewModel.viewModelScope.launch {
            if (!NetworkUtil.isNetworkAvailable(context)) return@launch
            try {
                val top = withContext(Dispatchers.IO) {
                    lastTwitterRequestDelegate.withProfile("/twitter/${PaneType.TW_REPLY}", "getMentionsTimeline") {
                        Twitter4JUtil.getTwitterInstance(accountIdWIN.accountId).getMentionsTimeline(Paging(1, 1))
                    }.firstOrNull()
                } ?: return@launch
                val lastTopId = sReplyTopId[accountIdWIN]
                sReplyTopId[accountIdWIN] = top.id
                logger.dd("reply top[${top.id}] last[$lastTopId]")
                if (lastTopId != null && top.id > lastTopId) {
                    eventBus.emitNewReplyState(true)
                    mainActivityViewModel.unreadCountUpdated.call()
                }
            } catch (e: Exception) {
                logger.ww(e)
            }
        }
    }

    /**
     * Starts the newest-DM check at most once per interval for each account.
     */
    fun startNewDMTopDataLoaderIfTimeHasElapsed(mainActivityViewModel: MainActivityViewModelImpl, context: Context) {
        if (!timeHasElapsed(sDMLoaderStartedAt, tabAccountIdWIN)) return
        NewDMTopDataLoader(this, mainActivityViewModel, context).start()
    }

    private fun timeHasElapsed(startedAt: HashMap<AccountIdWIN, Long>, accountIdWIN: AccountIdWIN): Boolean {
        val now = System.currentTimeMillis()
        synchronized(startedAt) {
            val last = startedAt[accountIdWIN] ?: 0L
            if (now - last < TOP_DATA_LOADER_INTERVAL_MS) {
                logger.dd("not elapsed[${(now - last) / 1000}sec]")
                return false
            }
            startedAt[accountIdWIN] = now
            return true
        }
    }

    companion object {
        private const val KEY_PANE_INFO_JSON = "paneInfoJson"
        private const val KEY_LAST_LOADED_TIME = "lastLoadedTime"
        private const val INITIAL_DB_LOAD_DELAY_MS = 100L
        private const val TOP_DATA_LOADER_INTERVAL_MS = 60 * 1000L

        // shared by every page: one check per account and interval
        private val sReplyLoaderStartedAt = HashMap<AccountIdWIN, Long>()
        private val sDMLoaderStartedAt = HashMap<AccountIdWIN, Long>()
        private val sReplyTopId = HashMap<AccountIdWIN, Long>()
    }
}
