/*
 * Shows one timeline page: a swipe-refresh layout around a RecyclerView whose adapter draws the
 * view model's status list. It routes row taps, toolbar buttons and pulls to menus, fetchers and
 * pagers. onCreateView hands the list to RecyclerViewPresenter, onViewCreated wires the adapter,
 * touch listeners, LiveData observers and event flows, and onResume starts the first DB load.
 * Reloads and pagers refuse to start while pagerFragmentViewModel reports a running job. On
 * Android 10 and later a media save runs at once; below that it waits in mPendingSaveAction until
 * the storage permission result arrives.
 */
package com.fennoria.timeline_fragment_impl.timeline

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope

import com.fennoria.core.C
import com.fennoria.core.ui.EmojiImageGetterForRowAdapter
import com.fennoria.db_api.MessageDataStore
import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.UserInfoDataStore
import com.fennoria.db_api.listdata.FunctionButtonListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.ModernPagingListData
import com.fennoria.db_api.listdata.PagingListData
import com.fennoria.db_api.listdata.RetweetUserListData
import com.fennoria.db_api.listdata.SearchAroundTweetsPagerListData
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.db_api.listdata.TokenPagingListData
import com.fennoria.db_api.listdata.UserListData
import com.fennoria.domain.BottomToolbarFunction
import twitter4j.EntitySupport
import com.fennoria.domain.PaneType
import com.fennoria.domain.Theme
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.main_usecase_api.TweetComplementaryDataFetcher
import com.fennoria.pf_timeline_fragment_api.TimelineFragmentInterface
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.PagerType
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.timeline_fragment_api.BottomToolbarListener
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.databinding.FragmentTimelineBinding
import com.fennoria.timeline_fragment_impl.presenter.RecyclerViewPresenter
import com.fennoria.timeline_fragment_impl.timeline.fetcher.BookmarkFetcher
import com.fennoria.timeline_fragment_impl.timeline.fetcher.LikedOrderLikeFetcher
import com.fennoria.timeline_fragment_impl.timeline.fetcher.QuotedTweetsOfTweetFetcher
import com.fennoria.timeline_fragment_impl.timeline.loader.TimelineDBLoader
import com.fennoria.timeline_fragment_impl.timeline.presenter.MuteUserPresenter
import com.fennoria.timeline_fragment_impl.timeline.presenter.RemoveUserTweetsPresenter
import com.fennoria.timeline_fragment_impl.timeline.presenter.ShowCurrentImagePreviewPresenter
import com.fennoria.timeline_fragment_impl.timeline.presenter.ShowLinkAreaLongClickMenuPresenter
import com.fennoria.timeline_fragment_impl.timeline.presenter.ShowMediaUrlSubMenuPresenter
import com.fennoria.timeline_fragment_impl.timeline.presenter.ShowRetweetUserClickMenuPresenter
import com.fennoria.timeline_fragment_impl.timeline.presenter.ShowTweetClickMenuPresenter
import com.fennoria.timeline_fragment_impl.timeline.presenter.ShowTweetLongClickMenuPresenter
import com.fennoria.timeline_fragment_impl.timeline.presenter.ShowUserClickMenuPresenter
import com.fennoria.timeline_fragment_impl.timeline.presenter.ShowUserTimelinePresenter
import com.fennoria.timeline_fragment_impl.timeline.usecase.ForceReloadUseCase
import com.fennoria.timeline_fragment_impl.timeline.usecase.NotifyWithComplementaryMapUseCase
import com.fennoria.timeline_fragment_impl.timeline.usecase.SearchAroundTweetsUseCase
import com.fennoria.timeline_fragment_impl.timeline.usecase.ShowConversationUseCase
import com.fennoria.timeline_fragment_impl.timeline.usecase.UserTweetsUtil
import com.fennoria.timeline_fragment_impl.util.FragmentUtil
import com.fennoria.timeline_renderer_api.TimelineAdapter
import com.fennoria.timeline_renderer_api.TimelineAdapterConfig
import com.fennoria.timeline_renderer_api.TimelineAdapterProvider

import jp.quasatro.util.MyLog

import kotlinx.coroutines.launch

import org.koin.android.ext.android.getKoin
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

import permissions.dispatcher.PermissionRequest

import twitter4j.Paging
import twitter4j.User

/**
 * The timeline page: fragment_timeline with a swipe-refreshed list whose rows come from the view
 * model. Rows are loaded from the DB first, then from the network on refresh or on a pager row.
 */
open class TimelineFragment : PagerFragmentImpl(), BottomToolbarListener, TimelineFragmentInterface {

    /**
     * Scoped to the fragment by viewModels(), so the rows outlive the view, while the adapter is
     * rebuilt in each onViewCreated.
     */
    override val viewModel: TimelineFragmentViewModelImpl by viewModels()

    /**
     * Lazy, so logger is read on first use; the presenter's list itself is assigned in
     * onCreateView.
     */
    override val mRecyclerViewPresenter: RecyclerViewPresenter by lazy { RecyclerViewPresenter(logger) }

    /**
     * Null before onViewCreated and after onDestroyView; the observers and callers use ?. or
     * return early so they skip updates then.
     */
    var mAdapter: TimelineAdapter? = null
    /**
     * One config object kept across view rebuilds: createAdapter overwrites its listeners and
     * flags each time, and the mediaOnlyModeUpdated observer changes it in place.
     */
    private val adapterConfig = TimelineAdapterConfig()

    /**
     * Each store is resolved through Koin with this fragment's logger as the parameter.
     */
    val tabDataStore: TabDataStore by inject { parametersOf(logger) }
    val messageDataStore: MessageDataStore by inject { parametersOf(logger) }
    val userInfoDataStore: UserInfoDataStore by inject { parametersOf(logger) }
    private val timelineAdapterProvider: TimelineAdapterProvider by inject()

    /**
     * Read only where TPConfig.useTweetComplementaryFetcher asks for it.
     */
    val tweetComplementaryDataFetcher: TweetComplementaryDataFetcher by inject()

    /**
     * Held so that safeCloseCurrentDialog can dismiss it when the view is destroyed.
     */
    var currentDialog: IconAlertDialog? = null

    @JvmName("setCurrentDialogFun")
    fun setCurrentDialog(dialog: IconAlertDialog?) {
        currentDialog = dialog
    }

    // 未読位置
    var mLastUnreadItemIndex = -1

    // 最後にタップされた行
    private var mLastTappedPosition = -1

    /**
     * The row last tapped, or the first visible row when nothing was tapped yet.
     */
    val currentPositionListItem: ListData?
        get() {
            // Example: with nothing tapped (-1) and rows 12 to 20 visible, row 12 is looked up.
            // Before the list exists, -1 is passed to getStatusList.
            val position = if (mLastTappedPosition >= 0) mLastTappedPosition
            else if (mRecyclerViewPresenter.initialized) mRecyclerViewPresenter.layoutManager.findFirstVisibleItemPosition()
            else -1
            return viewModel.getStatusList(position)
        }

    /**
     * Same clash as the setter above: the property's getter already has the JVM name
     * getCurrentPositionListItem.
     */
    @JvmName("getCurrentPositionListItemFun")
    fun getCurrentPositionListItem(): ListData? = currentPositionListItem

    /**
     * Lazy, so the delegate is built on first use, from resume.
     */
    private val sharedTimelineFragmentDelegate by lazy { SharedTimelineFragmentDelegate(this) }

    /**
     * The launchers are registered as fields because the Activity Result API requires registration
     * before the fragment is created. Any result code here redraws the whole list.
     */
    val tweetSelectLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        logger.dd("tweet select result[${result.resultCode}]")
        viewModel.notifyListDataChanged()
    }

    val oauth2ActivityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        logger.dd("oauth2 result[${result.resultCode}]")
    }

    val googleTranslateLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    /**
     * open so that a subclass can register its own handler in place of this empty one.
     */
    open val messageReplyLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    // 保存待ちの画像
    private var mPendingSaveAction: (() -> Unit)? = null

    /**
     * The pending action is taken and cleared before branching, so one grant runs it at most once.
     * A denial with no rationale to show means the system will not ask again, so the settings hint
     * is shown; otherwise the plain denial message is shown.
     */
    private val storagePermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val action = mPendingSaveAction
        mPendingSaveAction = null
        if (granted) {
            action?.invoke()
        } else if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showNeverAskForExternalStorage()
        } else {
            showDeniedForExternalStorage()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Links this page's view model to the pager's shared view model before any view exists.
        viewModel.onCreate(pagerFragmentViewModel)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        logger.dd("■", "start")
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        val binding = FragmentTimelineBinding.inflate(inflater, container, false)
        mSwipeRefreshLayout = binding.refresh
        // Must come before setupSwipeRefreshLayoutRecyclerView and every later presenter call, all
        // of which read mRecyclerView.
        mRecyclerViewPresenter.mRecyclerView = binding.list
        mRecyclerViewPresenter.setupSwipeRefreshLayoutRecyclerView(binding.refresh, activity)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pulls go to this fragment's onRefresh.
        mSwipeRefreshLayout?.setOnRefreshListener(this)

        // The adapter must exist before the observers below; they return early while mAdapter is
        // null.
        createAdapter()
        mRecyclerViewPresenter.addViewPagerContentRecyclerViewTouchEventInterceptor()
        mRecyclerViewPresenter.setupTouchListenerForPinchInOutAndSaveTouchPosition(this)
        observeViewModel()

        // These collectors run in the view lifecycle scope, so they stop when the view is
        // destroyed, along with the adapter they update.
        viewLifecycleOwner.lifecycleScope.launch { collectNewComplementTweetIds(this@TimelineFragment) }
        viewLifecycleOwner.lifecycleScope.launch { collectUserMuteStatusChanged(this@TimelineFragment) }
        viewLifecycleOwner.lifecycleScope.launch {
            // Each event is split into the before and loaded values, which are handed to the use
            // case to redraw the affected rows.
            eventBus.tweetComplementaryDataLoaded.collect { (before, loaded) ->
                NotifyWithComplementaryMapUseCase(this@TimelineFragment).notifyUpdatedRows(before, loaded)
            }
        }
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] view created", C.sStartedAt)
    }

    /**
     * Fills the config with one callback per click area, mapping it to a menu, presenter, pager or
     * media opener. The long-click callbacks return true only when they showed something, so a row
     * with nothing to act on reports the gesture as not handled.
     */
    private fun createAdapter() {
        val activity = requireActivity()
        adapterConfig.onRowClickListeners = TimelineAdapter.OnRowClickListeners(
            onClick = { data, position, view -> onRecyclerViewItemClickLogic(data, view, position) },
            onLongClick = { data, position, view -> onRecyclerViewItemLongClickLogic(data, view, position) },
            onClickThumbnail = { data, _ -> ShowUserClickMenuPresenter(this).show(rowUser(data)) },
            onLongClickThumbnail = { data, _ ->
                rowUser(data)?.let { ShowUserTimelinePresenter(this).showUserTimeline(it, false); true } ?: false
            },
            onClickReplyThumbnail = { data, _ ->
                val status = FragmentUtil.getActualStatusFromListData(data)
                if (status != null) ShowConversationUseCase(this).showConversation(status, false)
            },
            onClickPicture = { _, data, _, index -> mediaUrlPresenter.openMediaOfListData(activity, data, index) },
            onLongClickPicture = { _, data, _, index ->
                val entitySupport = FragmentUtil.getEntitySupportFromListData(data)
                val media = entitySupport?.mediaEntities?.getOrNull(index)
                if (entitySupport != null && media != null) {
                    // Reached only when the row has entities and index falls inside mediaEntities;
                    // getOrNull gives null past the end, which leads to false.
                    ShowMediaUrlSubMenuPresenter(this).show(entitySupport, media.mediaURLHttps)
                    true
                } else false
            },
            onClickQuoteArea = { data, _ ->
                val quoted = FragmentUtil.getActualStatusFromListData(data)?.quotedStatus
                if (quoted != null) ShowTweetClickMenuPresenter(this, ShowTweetClickMenuPresenter.OwnerType.TimelineFragment).show(quoted, quoted, quoted.user)
            },
            onClickVoteArea = { _, position -> notifyPagerItemChanged(position) },
            onClickLinkArea = { data, _ ->
                val status = FragmentUtil.getActualStatusFromListData(data)
                val url = status?.urlEntities?.firstOrNull()?.expandedURL
                if (url != null) mediaUrlPresenter.openMedia(this, status, url)
            },
            onLongClickLinkArea = { data, position ->
                val status0 = (data as? StatusListData)?.status
                val url = status0?.getRetweetedStatusOrStatus()?.urlEntities?.firstOrNull()?.expandedURL
                if (status0 != null && url != null) {
                    // The menu gets both the outer status and its retweeted-or-self status, and
                    // the URL comes from the first URL entity of the latter.
                    ShowLinkAreaLongClickMenuPresenter(this).show(status0, status0.getRetweetedStatusOrStatus(), url, position)
                    true
                } else false
            },
        )
        // These flags are copied from the current state. Only mediaOnlyMode is refreshed later, by
        // its observer, and disableRetweets falls back to false while its LiveData has no value.
        adapterConfig.myUserId = tabAccountId
        adapterConfig.disableRetweets = viewModel.disableRetweets.value ?: false
        adapterConfig.mediaOnlyMode = viewModel.mMediaOnlyMode
        // Follow counts are shown only on the following and follower panes.
        adapterConfig.showFollowCount = paneType == PaneType.TW_FOLLOW || paneType == PaneType.TW_FOLLOWER

        // getOrNull hands the adapter null when Koin has no TweetComplementaryDataFetcher binding;
        // the injected field would fail on access in that case.
        val adapter = timelineAdapterProvider.createTimelineAdapter(
            activity, this, tabAccountIdWIN, viewModel.mStatusList, adapterConfig, logger, Theme.currentTheme,
            getKoin().getOrNull<TweetComplementaryDataFetcher>()
        )
        // Set after creation because EmojiImageGetterForRowAdapter takes the adapter instance
        // itself.
        adapterConfig.mImageGetter = EmojiImageGetterForRowAdapter(activity, adapter)
        mAdapter = adapter
        mRecyclerViewPresenter.mRecyclerView.adapter = adapter
    }

    /**
     * User rows and retweeter rows carry their user directly. Any other row falls back to the user
     * of its actual status, or null when there is none.
     */
    private fun rowUser(data: ListData): User? = when (data) {
        is UserListData -> data.user
        is RetweetUserListData -> data.user
        else -> FragmentUtil.getActualStatusFromListData(data)?.user
    }

    /**
     * Turns view model events into adapter redraws, scrolls and reloads, all bound to the view's
     * lifecycle.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun observeViewModel() {
        viewModel.listDataChanged.observe(viewLifecycleOwner) { reqPos ->
            val adapter = mAdapter ?: return@observe
            // A position inside 0..itemCount-1 redraws only that row. Null, negative or
            // out-of-range positions redraw everything: for example, reqPos 5 with 3 items gives a
            // full redraw.
            if (reqPos != null && reqPos >= 0 && reqPos < adapter.itemCount) {
                adapter.notifyItemChanged(reqPos)
            } else {
                adapter.notifyDataSetChanged()
            }
        }
        viewModel.listUpdatedIndexes.observe(viewLifecycleOwner) { indexes ->
            if (indexes != null) mAdapter?.notifyDataSetChangedWithComplementaryRendering(indexes)
        }
        // scrollBy takes -1 or 1 for one screen up or down.
        viewModel.doScrollUp.observe(viewLifecycleOwner, Observer<Unit?> { scrollBy(-1) })
        viewModel.doScrollDown.observe(viewLifecycleOwner, Observer<Unit?> { scrollBy(1) })
        viewModel.doScrollToTopOrReload.observe(viewLifecycleOwner, Observer<Unit?> {
            val first = if (mRecyclerViewPresenter.initialized) mRecyclerViewPresenter.layoutManager.findFirstVisibleItemPosition() else 0
            // With the first visible row at 0, or no list yet, the event reloads; further down it
            // only scrolls to the top.
            if (first <= 0) doReload() else onClickToolbarScrollToTopButton()
        })
        viewModel.reloadEvent.observe(viewLifecycleOwner, Observer<Unit?> { doReload() })
        viewModel.mediaOnlyModeUpdated.observe(viewLifecycleOwner, Observer<Unit?> {
            // The shared config is changed in place, then a full redraw applies the new mode to
            // every row.
            adapterConfig.mediaOnlyMode = viewModel.mMediaOnlyMode
            mAdapter?.notifyDataSetChanged()
        })
    }

    private fun scrollBy(direction: Int) {
        if (!mRecyclerViewPresenter.initialized) return
        val lm = mRecyclerViewPresenter.layoutManager
        // One screen is the span of visible rows, at least 1. Example: rows 10 to 17 visible give
        // page 7, so direction 1 targets 17 and -1 targets 3.
        val page = (lm.findLastVisibleItemPosition() - lm.findFirstVisibleItemPosition()).coerceAtLeast(1)
        // The target is clamped to 0..size-1. On an empty list the visible positions are -1 and
        // the upper bound is raised to 0, so the target becomes 0.
        val target = (lm.findFirstVisibleItemPosition() + direction * page).coerceIn(0, (viewModel.getStatusListSize() - 1).coerceAtLeast(0))
        mRecyclerViewPresenter.scrollToPositionWithOffset(target, 0)
    }

    override fun onResume() {
        super.onResume()
        // The flag is only logged in this class.
        doResumeLogic(true)
    }

    /**
     * Runs on each resume: the first DB load (once, see DBLoadState) and the adapter's view of
     * the settings.
     */
    open fun doResumeLogic(resume: Boolean) {
        logger.dd("resume[$resume] list[${viewModel.getStatusListSize()}]")
        // Subclasses change the first load by overriding doStartInitialDBLoader, which this lambda
        // calls.
        sharedTimelineFragmentDelegate.startInitialDBLoader(viewModel.dbLoadState) { doStartInitialDBLoader() }
    }

    /**
     * Fills the list from the page store, or builds the fixed first rows of the panes that have
     * them; an empty store then starts the first network load.
     */
    open fun doStartInitialDBLoader() {
        TimelineDBLoader(this).start()
    }

    override fun onDestroyView() {
        safeCloseCurrentDialog()
        // Unregistered while view is still available, before super clears the view.
        mAdapter?.let { FragmentUtil.unregisterFastScroller(it, view, logger) }
        mRecyclerViewPresenter.clearOnScrollListeners()
        mAdapter = null
        super.onDestroyView()
    }

    override fun onRefresh() {
        logger.dd("start")
        // When no load starts, the spinner that a pull or doReload turned on is hidden again.
        if (!startNewestLoad()) {
            setSwipeRefreshLayoutRefreshing(false)
        }
    }

    override fun setSwipeRefreshLayoutRefreshing(refreshing: Boolean) {
        mSwipeRefreshLayout?.isRefreshing = refreshing
    }

    /**
     * Reloads as a pull would: the spinner shows and onRefresh runs, so every page reloads in
     * its own way.
     */
    fun doReload() {
        // The spinner is shown first because onRefresh hides it again when nothing starts.
        setSwipeRefreshLayoutRefreshing(true)
        onRefresh()
    }

    /**
     * Loads the newest rows; a gap to the rows already shown becomes a pager row.
     * @return false when nothing was started
     */
    private fun startNewestLoad(): Boolean {
        // Returns false when there is no Activity, when a job is already running, when
        // treatMutedUser handles a muted user on a user-tweets pane, or when the pane has no
        // reload.
        val context = activity ?: return false
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return false
        }
        if (paneType == PaneType.TW_USER_TWEET && UserTweetsUtil(this).treatMutedUser()) {
            return false
        }
        // Read once so the branches share the same count and post-fetch scroll setting.
        val count = TPConfig(logger).tweetGetCount
        val fetch = TPConfig.getScrollPosAfterAcquiredNewTweets()
        when {
            // Token pagers start again from the newest page.
            paneType == PaneType.TW_BOOKMARK -> coroutineTarget.launch {
                BookmarkFetcher(this@TimelineFragment).fetchAsync(null, count, fetch)
            }
            paneType == PaneType.TW_QUOTED_TWEETS_OF_TWEET -> coroutineTarget.launch {
                QuotedTweetsOfTweetFetcher(this@TimelineFragment).fetchAsync(null, count, fetch)
            }
            paneType == PaneType.TW_LIKE && paneInfo.param.isLikedOrder() -> coroutineTarget.launch {
                // The liked-order fetch asks for a fixed 30 rows instead of the configured count.
                LikedOrderLikeFetcher(this@TimelineFragment).fetchAsync(null, 30, fetch)
            }
            paneType in CLASSIC_PANES -> coroutineTarget.launch {
                // Classic panes start from page 1 with a new PagingListData. The position is -1
                // because no pager row was tapped, unlike in firePager, which passes the row's
                // position.
                startClassicPager(context, false, PagerType.InitialOrFollowing, false, PagingListData(Paging(1, count)), -1)
            }
            else -> {
                logger.dd("no reload for [$paneType]")
                return false
            }
        }
        // true means a coroutine was launched, not that the load succeeded.
        return true
    }

    /**
     * Deletes the stored rows and caches of this page, then reloads.
     */
    open fun doForceReload(): Boolean {
        ForceReloadUseCase(this).start()
        // Always true, so a long press on reload counts as handled.
        return true
    }

    /**
     * Called when a pager row (older page or gap) is tapped.
     */
    open fun firePager(data: ListData, position: Int) {
        val context = activity ?: return
        // Same guard as startNewestLoad: one job at a time per pager view model.
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }
        // A pager in the middle of the list is a gap; the last one pages older rows.
        val gapRequest = viewModel.isNextPositionStatus(position, ListData.Type.STATUS)
        coroutineTarget.launch {
            // Each pager class goes to its own loader. The classic, modern and token pagers
            // receive gapRequest, while SearchAroundTweetsUseCase gets only the row and position.
            when (data) {
                is PagingListData -> startClassicPager(context, gapRequest, PagerType.PreviousOrGap, false, data, position)
                is ModernPagingListData -> startModernPager(context, gapRequest, false, data, position)
                is TokenPagingListData -> startTokenPager(context, gapRequest, data, position)
                is SearchAroundTweetsPagerListData -> SearchAroundTweetsUseCase(this@TimelineFragment).startPager(data, position)
                else -> logger.ww("unknown pager[${data.type}]")
            }
        }
    }

    fun notifyPagerItemChanged(position: Int) {
        // Negative positions are ignored.
        if (position >= 0) viewModel.notifyListDataChanged(position)
    }

    override fun notifyListDataChanged() {
        viewModel.notifyListDataChanged()
    }

    open fun onRecyclerViewItemClickLogic(data: ListData, view: View, position: Int) {
        // Taps made during a pinch zoom are dropped. The tapped position is stored for
        // currentPositionListItem.
        if (mMultiTouchZoomingFlag) return
        mLastTappedPosition = position
        MyLog.dd("[${data.type}][$position]")
        when (data.type) {
            ListData.Type.STATUS -> {
                // A status row without a status does nothing.
                val status0 = (data as StatusListData).status ?: return
                val status = status0.getRetweetedStatusOrStatus()
                // doTapEx gets the raw status and its retweeted-or-self status first; when it
                // returns true, the tweet menu is skipped.
                if (TimelineTapExHelper(this).doTapEx(view, status0, status, status.user, false)) return
                ShowTweetClickMenuPresenter(this, ShowTweetClickMenuPresenter.OwnerType.TimelineFragment)
                    .show(status0, status, status.user)
            }
            ListData.Type.USER -> ShowUserClickMenuPresenter(this).show((data as UserListData).user)
            ListData.Type.RETWEETER -> (data as RetweetUserListData).let {
                ShowRetweetUserClickMenuPresenter(this).show(it.user, it.status)
            }
            // Every pager-like row type goes through firePager, which splits further by the row's
            // class.
            ListData.Type.PAGER, ListData.Type.TOKEN_PAGER, ListData.Type.CURSOR, ListData.Type.PAGE,
            ListData.Type.SEARCH_AROUND_TWEETS_PAGER, ListData.Type.SEARCH_NEXT_QUERY, ListData.Type.DM_PAGER -> firePager(data, position)
            ListData.Type.FUNCTION_BUTTON -> {
                // Only the unmute button acts, and it returns silently when the pane has no screen
                // name.
                if ((data as FunctionButtonListData).functionButtonType == FunctionButtonListData.FunctionButtonType.UNMUTE_THIS_USER) {
                    val screenName = paneInfo.param.screenName ?: return
                    MuteUserPresenter(this).confirmUserMute(screenName)
                }
            }
            else -> logger.dd("no action for [${data.type}]")
        }
    }

    open fun onRecyclerViewItemLongClickLogic(data: ListData, view: View, position: Int): Boolean {
        // Returns false during a pinch zoom, so the long press is not consumed; otherwise it
        // dispatches like the tap handler.
        if (mMultiTouchZoomingFlag) return false
        mLastTappedPosition = position
        return when (data.type) {
            ListData.Type.STATUS -> {
                val status0 = (data as StatusListData).status ?: return false
                val status = status0.getRetweetedStatusOrStatus()
                if (TimelineTapExHelper(this).doTapEx(view, status0, status, status.user, true)) return true
                // The long-click menu presenter's result becomes the return value.
                ShowTweetLongClickMenuPresenter(this).show(status0, status, status.user)
            }
            ListData.Type.USER -> {
                ShowUserTimelinePresenter(this).showUserTimeline((data as UserListData).user, false)
                true
            }
            else -> false
        }
    }

    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        // Returning true tells the caller the button was handled here; functions not listed return
        // false.
        return when (buttonFunction) {
            BottomToolbarFunction.RELOAD -> {
                doReload()
                true
            }
            BottomToolbarFunction.SCROLL_TO_TOP -> {
                onClickToolbarScrollToTopButton()
                true
            }
            BottomToolbarFunction.SCROLL_TO_BOTTOM -> {
                onClickToolbarScrollToBottomButton()
                true
            }
            BottomToolbarFunction.IMAGE_ONLY -> {
                viewModel.toggleMediaOnlyMode()
                true
            }
            else -> false
        }
    }

    override fun onLongClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return when (buttonFunction) {
            // A long press on reload forces a full reload; on image-only it previews the current
            // image.
            BottomToolbarFunction.RELOAD -> doForceReload()
            BottomToolbarFunction.IMAGE_ONLY -> {
                ShowCurrentImagePreviewPresenter(this).showCurrentImagePreview()
                true
            }
            else -> false
        }
    }

    fun onClickToolbarScrollToTopButton() {
        mRecyclerViewPresenter.scrollToTop()
    }

    fun onClickToolbarScrollToBottomButton() {
        // On an empty list this asks for -1, which the presenter raises to 0.
        mRecyclerViewPresenter.scrollToPositionWithOffset(viewModel.getStatusListSize() - 1, 0)
    }

    fun onAfterBlockUser(user: User) {
        RemoveUserTweetsPresenter(this).remove(user)
    }

    fun onAfterDestroyBlockUser(user: User) {
        logger.dd("unblocked @${user.screenName}")
        // Unblocking only redraws the rows, whereas blocking removes the user's rows through
        // RemoveUserTweetsPresenter.
        viewModel.notifyListDataChanged()
    }

    override fun doCancelTask() {
        logger.dd("cancel")
        // Clears the job record so the running-job guard lets new loads start, then hides the
        // spinner.
        pagerFragmentViewModel.clearCurrentJobInfo()
        setSwipeRefreshLayoutRefreshing(false)
    }

    override fun safeCloseCurrentDialog() {
        // dismiss may throw; the exception is only logged, and the field is cleared either way.
        try {
            currentDialog?.dismiss()
        } catch (e: Exception) {
            logger.w(e)
        }
        currentDialog = null
    }

    /**
     * Saves the image (or its video); below Android 10 the storage permission is asked first.
     */
    fun saveImageOrVideoWithCheck(url: String, entitySupport: EntitySupport) {
        // The save is wrapped as an action so it can run now or after the permission result.
        val action = SaveImageDownloadAction(entitySupport, this, url)
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        // From Android 10 on, no permission check is made. Below that, the action runs at once
        // only if the permission is already held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED) {
            action.invoke()
            return
        }
        // Stored before asking, so that the launcher callback or the rationale's cancel can take
        // it.
        mPendingSaveAction = action
        if (shouldShowRequestPermissionRationale(permission)) {
            // Rationale case: proceed launches the request, and cancel drops the pending save and
            // shows the denied message.
            RationaleForExternalStorageAction(this).invoke(object : PermissionRequest {
                override fun proceed() = storagePermissionLauncher.launch(permission)
                override fun cancel() {
                    mPendingSaveAction = null
                    DeniedForExternalStorageAction(this@TimelineFragment).invoke()
                }
            })
        } else {
            storagePermissionLauncher.launch(permission)
        }
    }

    fun showRationaleForExternalStorage(request: PermissionRequest) {
        val context = activity ?: return
        // The two buttons pass the request to ShowRationaleProceedListener and
        // ShowRationaleCancelListener.
        AlertDialog.Builder(context)
            .setMessage(R.string.require_storage_permission)
            .setPositiveButton(R.string.common_ok) { dialog, which -> ShowRationaleProceedListener(request).invoke(dialog, which) }
            .setNegativeButton(R.string.common_cancel) { dialog, which -> ShowRationaleCancelListener(request).invoke(dialog, which) }
            .show()
    }

    fun showDeniedForExternalStorage() {
        Toast.makeText(activity, R.string.require_storage_permission, Toast.LENGTH_SHORT).show()
    }

    fun showNeverAskForExternalStorage() {
        Toast.makeText(activity, R.string.request_to_grant_storage_permission_on_settings, Toast.LENGTH_LONG).show()
    }

    /**
     * startNewestLoad checks membership in this set. TW_LIKE is listed, but the liked-order branch
     * is tested first, so only like panes without liked order reach the classic path.
     */
    companion object {
        /**
         * Panes loaded page by page with since/max ids.
         */
        private val CLASSIC_PANES = setOf(
            PaneType.TW_HOME_TIMELINE, PaneType.TW_REPLY, PaneType.TW_USER_TWEET, PaneType.TW_LIKE,
            PaneType.TW_LIST, PaneType.TW_RT_OF_ME, PaneType.TW_SEARCH_EDITION_HOME, PaneType.TW_QUOTED_TWEETS_OF_USER,
        )
    }
}
