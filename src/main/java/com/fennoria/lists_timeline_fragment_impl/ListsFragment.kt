/*
 * A pager tab that lists a user's lists in a RecyclerView, filling it from a cache file on first
 * view and from a network load on refresh, and letting each row add or remove the matching list
 * tab in the deck. mStatusList and mLoadedIdSet are the shared state: the renderer reads
 * mStatusList, while statusListOperator and addNewUserListDataToList write it, and the id set
 * keeps each list id to one row. Lifecycle order matters: onCreateView wires the refresh layout
 * and recycler view, and onViewCreated schedules the delayed setup and the cache load. onStart
 * schedules doResumeLogic, which builds the adapter, and onStop drops the adapter so the next
 * start builds a new one.
 */
package com.fennoria.lists_timeline_fragment_impl

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fennoria.core.C
import com.fennoria.core.DeckFactory
import com.fennoria.core.ui.EmojiImageGetterForRowAdapter as MyImageGetterForRowAdapter
import com.fennoria.core.ui.RecyclerViewScrollInfoHelper
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.UserlistListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.PaneType
import com.fennoria.domain.Theme
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.lists_timeline_fragment_impl.adapter.ListsAdapterConfig
import com.fennoria.lists_timeline_fragment_impl.adapter.ListsAdapterImpl
import com.fennoria.lists_timeline_fragment_impl.adapter.ListsRenderer
import com.fennoria.lists_timeline_fragment_impl.presenter.ShowUserListClickMenuPresenter
import com.fennoria.lists_timeline_fragment_impl.usecase.ListsCacheFileLoadUseCase
import com.fennoria.lists_timeline_fragment_impl.usecase.UserListsLoadUseCase
import com.fennoria.shared_core.util.ChatteringChecker
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.timeline_fragment_api.BottomToolbarListener
import com.fennoria.timeline_fragment_api.ListsFragmentInterface
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.presenter.RecyclerViewPresenter
import com.fennoria.timeline_fragment_impl.timeline.presenter.ShowTweetDebugMenuPresenter
import com.fennoria.timeline_fragment_impl.timeline.presenter.ShowUserTimelinePresenter
import com.fennoria.timeline_fragment_impl.timeline.usecase.ForceReloadUseCase
import com.fennoria.pf_timeline_fragment_impl.usecase.StatusListOperationDelegate
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import twitter4j.ResponseList
import twitter4j.User
import twitter4j.UserList
import java.util.LinkedList

/**
 * リスト表示タブ
 */
class ListsFragment : PagerFragmentImpl(), ListsFragmentInterface, BottomToolbarListener {

    /**
     * Null until the first doResumeLogic and again after each onStop; notifyListDataChanged and
     * reflectNewUserListDataToList skip their work while it is null.
     */
    private var mAdapter: ListsAdapterImpl? = null
    /**
     * Kept across adapter rebuilds: createAdapter creates it once and afterwards only swaps the
     * adapter it points at.
     */
    private var imageGetter: MyImageGetterForRowAdapter? = null
    /**
     * Handed by reference to ListsRenderer, so rows inserted or removed here appear on screen
     * after notifyListDataChanged; rows are inserted at positions, not only appended.
     */
    private val mStatusList = LinkedList<ListData>() // adapter用
    /**
     * Ids of the lists already present as rows; addNewUserListDataToList skips any list whose id
     * is in this set, so a second load of the same data adds nothing.
     */
    private val mLoadedIdSet = HashSet<Long>() // 読み込み済み判定用

    /**
     * Wraps the same row list and id set, so clearing or adding spacers through it changes what
     * the adapter shows; built on first use.
     */
    val statusListOperator: StatusListOperationDelegate by lazy {
        StatusListOperationDelegate(mStatusList, mLoadedIdSet, logger, coroutineTarget.coroutineScope)
    }

    override val mRecyclerViewPresenter by lazy { RecyclerViewPresenter(logger) }

    private var scrollInfo = RecyclerViewScrollInfoHelper.ScrollInfo()

    /**
     * Checked by the row tap listener, which drops a tap whenever isChattering reports it as too
     * close to the previous one.
     */
    private val mClickChatteringChecker = ChatteringChecker(1000)

    /**
     * Set through setCurrentDialog and dismissed and cleared by safeCloseCurrentDialog.
     */
    private var mCurrentIconDialog: IconAlertDialog? = null

    // [+]ボタンからのリスト作成処理
    override val listsCreateActivityLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            // 作成完了
            logger.dd("リスト作成完了後のリロード開始")
            // The cached list info in the activity view model is cleared before the reload so the
            // reload does not rebuild from the old cached set.
            mainActivityViewModel.listInfo.clearListCache()
            doReload() // リロード開始
        }
    }

    //region リスト作成・編集
    internal val listsEditActivityLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            // 変更完了
            logger.dd("リスト変更後のリロード開始")
            doReload() // リロード開始

            // 該当するタブのリスト名を更新
            val intent = result.data
            if (intent != null) {
                // Falls back to -1 when the result carries no id, in which case updateListTabName
                // finds no tab unless one has that id.
                val listId = intent.getLongExtra("LIST_ID", -1L)
                val originalListName = intent.getStringExtra("ORIGINAL_LIST_NAME")
                val newListName = intent.getStringExtra("NEW_LIST_NAME")

                // updateListTabName itself returns early when either name is null or the names are
                // equal.
                updateListTabName(listId, originalListName, newListName)
            }
        }
    }



    //endregion

    private fun getDataTargetUser(rowData: ListData): User? =
            when (rowData.type) {
                // Only list rows carry an owning user; every other row type yields null, so
                // thumbnail taps on them do nothing.
                ListData.Type.LIST -> {
                    rowData.castAs(UserlistListData::class.java).list.user
                }
                else -> {
                    null
                }
            }

    /**
     * `checked` is the row's state before the toggle: true means the list already has a tab and is
     * being turned off, which asks for confirmation first; false adds the tab at once.
     * startSpinning runs only once the action has started, so cancelling the dialog leaves the row
     * as it was.
     */
    private fun onCheckedChanging(
            origData: ListData,
            position: Int,
            checked: Boolean,
            startSpinning: () -> Unit
    ) {
        // Rows that are not lists cannot become tabs and are ignored.
        if (origData.type != ListData.Type.LIST) return
        val origUserList = (origData as UserlistListData).list

        if (checked) {
            // オフにするときは確認する
            requireContext().createIconAlertDialogBuilderFromIconProvider()
                    .let { builder ->
                        val message = getString(R.string.remove_tab_confirm, origUserList.name)
                        builder.setMessage(message)
                        builder.setPositiveButton(R.string.ok) {
                            // removeTab saves the deck and restarts the activity, so the spinner
                            // started next is only visible until the restart.
                            removeTab(origUserList)
                            startSpinning()
                        }
                        builder.setNeutralButton(R.string.common_cancel)
                        builder.show()
                    }
        } else {
            // オンにするときは即時実行
            val activity = fennoRiaActivity ?: return
            // Tabs added from here use the lists tab's account (AccountId.DEFAULT for a tab that follows the main account).
            activity.mainUseCaseProvider.addHomeTabUseCase.target(activity).addUserListToHome(origUserList, paneInfo.accountId)
            startSpinning()
        }
    }

    /**
     * Edits the deck stored for the main account, loaded through DeckFactory, not the in-memory
     * view model deck. Only the first TW_LIST pane with this list id is removed. When no pane
     * matches, nothing is saved and no restart happens.
     */
    private fun removeTab(list: UserList) {
        val activity = fennoRiaActivity ?: return
        val viewModel = activity.viewModel
        val accountIdWIN = viewModel.accountProvider.mainAccountIdWIN
        val serviceType = viewModel.accountProvider.mainAccountServiceType
        val deck = DeckFactory(logger).loadOrDefaultDeck(accountIdWIN, serviceType)

        // Example: a deck [HOME, TW_LIST(id 5), TW_LISTS] gives index 1 for list 5; after removal
        // TW_LISTS sits at index 1, which becomes the restart target.
        val index = deck.value.indexOfFirst {
            it.type == PaneType.TW_LIST && it.param.listId == list.id
        }
        if (index >= 0) {
            logger.dd("remove target[$index]")
            deck.value.removeAt(index)
            deck.save(accountIdWIN)

            // 再起動対象のタブ位置
            val targetTabIndex = deck.value.indexOfFirst {
                it.type == PaneType.TW_LISTS
            }

            // An index of -1 is passed as null, so the restart is not aimed at any particular tab.
            SharedUtil.doRestartFennoRiaActivity(activity, if (targetTabIndex != -1) targetTabIndex else null)
        }
    }

    /**
     * Builds the adapter config with the row listeners, creates a new adapter over mStatusList,
     * attaches the image getter and installs the adapter in the recycler view. The recycler view
     * must already be assigned by onCreateView.
     */
    private fun createAdapter(activity: ComponentActivity) {
        logger.dd("start")

        // adapter用設定
        val adapterConfig = ListsAdapterConfig()

        // リスナ
        adapterConfig.onRowClickListeners = ListsAdapterConfig.OnRowClickListeners(
                onClick = { _, position, view ->
                    val adapter = mAdapter
                    if (adapter == null) {
                        logger.e("adapter is null")
                    } else {
                        // Repeated taps within the checker's window are dropped before any menu is
                        // opened.
                        if (mClickChatteringChecker.isChattering()) {
                            logger.ii("連続タップ抑止")
                        } else {
                            val data = adapter.items[position]
                            onRecyclerViewItemClickLogic(data, view, position)
                        }
                    }

                },
                onLongClick = { _, position, _ ->
                    val adapter = mAdapter
                    if (adapter == null) {
                        logger.e("adapter is null")
                        false
                    } else {
                        // The long-press path rejects positions past the current item count and
                        // reports the press as not consumed.
                        if (position >= adapter.items.size) {
                            logger.e("out of index[$position]")
                            false
                        } else {
                            val data = adapter.items[position]
                            onRecyclerViewItemLongClickLogic(data, position)
                        }
                    }
                },
                onClickThumbnail = { rowData, position ->
                    logger.ii("▼サムネイルクリック [$position][${rowData.type}]")
                    getDataTargetUser(rowData)?.let {
                        // Tap and long press on the thumbnail both open the list owner's timeline
                        // and differ only in the flag they pass.
                        ShowUserTimelinePresenter(this).showUserTimeline(it, true)
                    }
                },
                onLongClickThumbnail = { rowData, position ->
                    logger.ii("▼サムネイル長押し [$position][${rowData.type}]")
                    getDataTargetUser(rowData)?.let {
                        ShowUserTimelinePresenter(this).showUserTimeline(it, false)
                        // Returns true to consume the long press; rows without an owning user fall
                        // through to false.
                        true
                    } ?: false
                },
                onCheckedChangingListener = this::onCheckedChanging
        )

        // Adapter生成
        mAdapter = ListsAdapterImpl(ListsRenderer(activity, this, mStatusList, adapterConfig, logger, Theme.currentTheme))

        // image getter
        imageGetter.let {
            if (it == null) {
                // The first build creates the getter around the new adapter; later builds keep it.
                imageGetter = MyImageGetterForRowAdapter(requireActivity(), mAdapter!!)
            } else {
                // ImageGetter は再利用し adapter のみ差し替える
                it.setAdapter(mAdapter!!)
            }
        }
        // Assigned after the adapter exists because the getter is built from the adapter; the
        // renderer was given this same config object.
        adapterConfig.mImageGetter = imageGetter

        // Recyclerview設定
        RecyclerViewUtil.setupRecyclerView(mRecyclerViewPresenter.mRecyclerView, activity)

        // Adapter 設定
        mRecyclerViewPresenter.mRecyclerView.adapter = mAdapter

        // ViewPager 内でのタッチイベント制御を登録
        mRecyclerViewPresenter.addViewPagerContentRecyclerViewTouchEventInterceptor()
    }

    /**
     * A recreated fragment reads the saved scroll position here; doResumeLogic applies it later
     * through restoreScrollPos.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.dd("start")

        if (savedInstanceState != null) {
            logger.dd("再生成なのでデータを取得する")
            logger.dd("取得前 si[${scrollInfo.pos}, ${scrollInfo.y}]")
            scrollInfo.restoreFromBundle(savedInstanceState)
            logger.dd("取得後 si[${scrollInfo.pos}, ${scrollInfo.y}]")
        }
    }

    /**
     * Debug text such as "[1234ms] mStatusList[10], si.pos[3]": elapsed time since C.sStartedAt,
     * row count and saved scroll position.
     */
    private val logDumpText: String
        get() {
            return "[" + (System.currentTimeMillis() - C.sStartedAt) + "ms]" +
                    " mStatusList[${statusListSize}]" +
                    ", si.pos[${scrollInfo.pos}]"
        }

    private val statusListSize: Int
        get() = mStatusList.size

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        logger.dd("!!", logDumpText)
        // The timeline layout is reused, so its two search areas are hidden just below.
        val view = inflater.inflate(R.layout.fragment_timeline, container, false)

        // SwipeRefreshLayoutの設定
        mSwipeRefreshLayout = view.findViewById<View>(R.id.refresh) as SwipeRefreshLayout
        // Must be assigned here, before doResumeLogic calls createAdapter, which reads this field.
        mRecyclerViewPresenter.mRecyclerView = view.findViewById<View>(R.id.list) as RecyclerView
        mRecyclerViewPresenter.setupSwipeRefreshLayoutRecyclerView(mSwipeRefreshLayout!!, activity)

        view.findViewById<View>(R.id.search_area_opened).visibility = View.GONE
        view.findViewById<View>(R.id.search_area_closed).visibility = View.GONE

        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
        return view
    }

    /**
     * The reload button toggles: it cancels a running job, or otherwise scrolls to the top and
     * reloads. It always returns true.
     */
    private fun onClickToolbarUpdateButton(): Boolean {
        if (pagerFragmentViewModel.isCurrentJobRunning) {
            doCancelTask()
        } else {
            logger.d("▼onClickToolbarUpdateButton: リロードボタンによるリロード開始")
            mRecyclerViewPresenter.scrollToTop()
            doReload()
        }
        return true
    }

    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return when (buttonFunction) {
            BottomToolbarFunction.RELOAD -> {
                onClickToolbarUpdateButton()
            }
            BottomToolbarFunction.SCROLL_TO_TOP -> {
                // Jumps to the first row with no offset.
                mRecyclerViewPresenter.scrollToPositionWithOffset(0, 0)
                true
            }
            BottomToolbarFunction.SCROLL_TO_BOTTOM -> {
                // Targets the last row index; for example, 10 rows give position 9.
                mRecyclerViewPresenter.scrollToPositionWithOffset(mStatusList.size - 1, 0)
                true
            }
            else -> false
        }
    }

    private fun onRecyclerViewItemClickLogic(
            data: ListData,
            view: View?,
            position: Int
    ) {
        // Only list rows open a menu on tap; other row types do nothing.
        when (data.type) {
            ListData.Type.LIST -> {
                // リストクリックメニュー表示
                val presenter = ShowUserListClickMenuPresenter(this)
                presenter.onUserListClickLogic((data as UserlistListData).list, view, position)
            }
            else -> {}
        }
    }

    private fun onRecyclerViewItemLongClickLogic(
            data: ListData,
            position: Int
    ): Boolean {

        // 多指ズーム・スクロール判定
        if (mMultiTouchZoomingFlag) {
            // A long press that is part of a multi-touch zoom or scroll is not consumed.
            return false
        }

        logger.ii("▼リスト長押し [" + data.type + "], [" + position + "], [" + data.id + "][" + data.recordId + "]")

        // The debug menu is offered only in debug mode; otherwise the long press is left
        // unconsumed.
        return if (TkConfig.debugMode.value) {
            ShowTweetDebugMenuPresenter(this).showNonStatusDebugMenu(data)
            true
        } else {
            false
        }
    }

    /**
     * Empties the rows and redraws at once, so the old lists vanish before loading. Only the
     * TW_LISTS and TW_LISTS_MEMBERSHIPS pane types start a load; any other pane type is left
     * empty.
     */
    override fun onRefresh() {
        logger.dd("")
        if (activity == null) {
            return
        }

        // リストをクリアして adapter に通知
        statusListOperator.clear()
        notifyListDataChanged()

        when (paneType) {
            PaneType.TW_LISTS,
            PaneType.TW_LISTS_MEMBERSHIPS -> {
                // ユーザ指定リスト一覧
                UserListsLoadUseCase(this).load()
            }
            else -> {
            }
        }
    }

    /**
     * Deletes the account cache file on the IO dispatcher, then reloads back in the view lifecycle
     * scope. The function returns true immediately, before the deletion finishes, and leaving the
     * view cancels the pending work.
     */
    private fun doForceReload(): Boolean {
        viewLifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                ForceReloadUseCase.deleteAccountCacheFile(paneInfo, this@ListsFragment)
                logger.dd("cache file deleted")
            }
            doReload()
        }
        return true
    }

    private fun doReload() {
        // onRefresh runs only when no refresh is already showing, so two loads are not started
        // together. The spinner is switched on in both cases.
        if (mSwipeRefreshLayout != null && !mSwipeRefreshLayout!!.isRefreshing) {
            logger.dd("start")
            onRefresh()
        } else {
            logger.dd("cancel")
        }
        setSwipeRefreshLayoutRefreshing(true)
    }

    /**
     * Does nothing until onCreateView has assigned the refresh layout.
     */
    override fun setSwipeRefreshLayoutRefreshing(flag: Boolean) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout!!.isRefreshing = flag
        }
    }

    /**
     * Rebinds every row, since the list may have been cleared, appended and re-sorted in one pass.
     */
    @SuppressLint("NotifyDataSetChanged")
    override fun notifyListDataChanged() {
        logger.dd("do notify from " + MyLog.callerMethodName)
        if (mAdapter != null) {
            mAdapter!!.notifyDataSetChanged()
        } else {
            logger.ww("adapter is null")
        }
    }

    /**
     * Does nothing when no job is running. Otherwise it clears the job info, stops the spinner,
     * redraws the rows and signals the bottom toolbar to update its loading state.
     */
    override fun doCancelTask() {
        if (!pagerFragmentViewModel.isCurrentJobRunning) {
            return
        }
        pagerFragmentViewModel.clearCurrentJobInfo()
        setSwipeRefreshLayoutRefreshing(false)
        notifyListDataChanged()
        mainActivityViewModel.bottomToolbarLoadingStateUpdated.call()
    }

    /**
     * Passes true so the adapter is rebuilt whenever the recycler view holds a different adapter.
     */
    override fun doResetAdapter() {
        doResumeLogic(true)
    }

    private fun doResumeLogic(afterOnStop: Boolean) {
        val startedAt = System.currentTimeMillis()
        val activity = activity ?: run {
            logger.ww("activity is null")
            return
        }
        logger.dd("!!", "------------------------------$logDumpText resume[$afterOnStop]")

        // Reads as mAdapter == null || (afterOnStop && ...), because && binds tighter. After
        // onStop the adapter is null, so a rebuild always happens. With afterOnStop false and an
        // existing adapter, no rebuild happens.
        if (mAdapter == null || afterOnStop && mRecyclerViewPresenter.mRecyclerView.adapter != mAdapter) {
            // 初回 または 更新後の再表示時
            createAdapter(activity)
        } else {
            // 生成処理不要
            logger.dd("no need to create adapter sameAdapter[${mRecyclerViewPresenter.mRecyclerView.adapter == mAdapter}]")
        }

        // スクロール位置を復元
        restoreScrollPos()

        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
        logger.iiWithElapsedTime("done[{elapsed}ms]", startedAt)
    }

    /**
     * Needs the refresh layout from onCreateView. The pinch-zoom and view model setup is deferred
     * by 100 in a coroutine, and the cache file is read only when logged in and no rows exist yet.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        logger.dd("!!", logDumpText)
        mSwipeRefreshLayout!!.setOnRefreshListener(this)

        // 初期化
        viewLifecycleOwner.lifecycleScope.launch {
            delay(100)
            setupDelayed()
        }

        if (accountProvider.isAlreadyLogin() && statusListSize == 0) {
            // キャッシュファイルからの読み込み
            val cacheLoadDelay = if (isCurrentFragment) 10L else 300L
            when (paneType) {
                PaneType.TW_LISTS,
                PaneType.TW_LISTS_MEMBERSHIPS -> {
                    launch(coroutineContext) {
                        delay(cacheLoadDelay)
                        // The cache load runs only for the two list pane types, after
                        // cacheLoadDelay.
                        ListsCacheFileLoadUseCase(this@ListsFragment, paneInfo).startAsync()
                    }
                }
                else -> Unit
            }
        }
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
    }

    /**
     * Hides this view's floating command button but enables the shared FAB; setViewModelEvents
     * opens list creation when this tab is current.
     */
    override fun onActivatedOnViewPager() {
        super.onActivatedOnViewPager()
        logger.dd("start")

        // FAB
        view?.findViewById<View>(R.id.floating_command_button)?.visibility = View.GONE
        mainActivityViewModel.fabEnabled.value = true
    }

    override fun onDeactivatedOnViewPager() {
        logger.dd("deactivated")
        super.onDeactivatedOnViewPager()
    }

    /**
     * Dropping the adapter makes the next doResumeLogic build a fresh one. The spinner is also
     * reset, so it does not keep spinning when the tab is shown again.
     */
    override fun onStop() {
        super.onStop()
        logger.dd("!!", logDumpText)

        // adapterのリークチェック
        mAdapter = null // ListViewに食い込んでいるAdapterをクリアする

        // 更新中は戻ったときに回転しないようにする
        logger.dd("バックグラウンドになるのでローディング表示を戻す")
        setSwipeRefreshLayoutRefreshing(false)

        logger.dd("!!", "============================== done")
    }

    /**
     * mStopped is captured before super.onStart() and handed to doResumeLogic, which runs after a
     * short delay.
     */
    override fun onStart() {
        logger.dd("!!", "------------------------------ ${logDumpText}, stopped[$mStopped] ")
        val afterOnStop = mStopped
        launch {
            delay(10)
            doResumeLogic(afterOnStop)
        }
        super.onStart()
    }

    /**
     * Nothing is saved before the presenter is initialized. Otherwise the current position
     * replaces scrollInfo, so a recreated fragment reads it back in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // 初期化前は保存しない
        if (!mRecyclerViewPresenter.initialized) return

        // カレントのスクロール位置を記録
        scrollInfo = RecyclerViewScrollInfoHelper(logger).getScrollInfo(mRecyclerViewPresenter.mRecyclerView)

        logger.dd("!!", logDumpText)
        scrollInfo.saveToBundle(outState)
    }

    /**
     * Scroll listeners on the recycler view are cleared before the fragment goes away.
     */
    override fun onDestroy() {
        logger.dd("!!", logDumpText)

        mRecyclerViewPresenter.clearOnScrollListeners()
        super.onDestroy()
    }

    /**
     * Runs once per view, 100 after onViewCreated: it installs the pinch-zoom touch handling and
     * then the view model observers.
     */
    private fun setupDelayed() {
        val startedAt = System.currentTimeMillis()
        logger.d("setupDelayed: start ----------------------------------------")
        logger.ddWithElapsedTime("startupseq[{elapsed}ms] start", C.sStartedAt)

        // ピンチイン・アウト
        mRecyclerViewPresenter.setupTouchListenerForPinchInOutAndSaveTouchPosition(this)
        logger.dWithElapsedTime("startupseq[{elapsed}ms] pinch in/out setup", C.sStartedAt)

        setViewModelEvents()
        logger.dWithElapsedTime("startupseq[{elapsed}ms] set view model events", C.sStartedAt)

        logger.dWithElapsedTime("setupDelayed: end ---------------------------------------- [{elapsed}ms]", startedAt)
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] end", C.sStartedAt)
    }

    /**
     * The FAB click is observed for the view's lifetime. Only the current tab reacts, opening the
     * list editor with -1 as its second argument and receiving the result in
     * listsCreateActivityLauncher.
     */
    private fun setViewModelEvents() {
        mainActivityViewModel.fabClicked.observe(viewLifecycleOwner) { _: Unit? ->
            if (isCurrentFragment) {
                logger.dd("▼FAB clicked")
                activityProvider
                        .createListEditActivityIntent(requireContext(), -1)
                        .let { intent ->
                            intent.putExtra("ACCOUNT_ID", tabAccountId.value)
                            listsCreateActivityLauncher.launch(intent)
                        }
            } else {
                logger.dd("not current fragment")
            }
        }
    }

    /**
     * すべてのリストを表示する
     */
    fun reflectNewUserListDataToList(result: ResponseList<UserList>?) {
        // Serialized on the fragment. Nothing happens when the adapter is null (for example after
        // onStop) or the result is null. New rows are appended at the current row count, and the
        // scroll position captured before the redraw is restored after it.
        synchronized(this) {
            if (mAdapter == null) {
                return
            }
            result ?: return
            val si = mRecyclerViewPresenter.getScrollInfo()

            // リスト表示する
            addNewUserListDataToList(result, statusListSize)

            // リスト再生成
            notifyListDataChanged()

            // スクロール位置復元
            val startedAt = System.currentTimeMillis()
            mRecyclerViewPresenter.restoreScrollPos(activity, si)
            logger.ddWithElapsedTime("restored scroll pos elapsed[{elapsed}ms]", startedAt)
        }
    }

    /**
     * Safe to call with no dialog open; the reference is cleared after dismissing.
     */
    override fun safeCloseCurrentDialog() {
        mCurrentIconDialog?.dismiss()
        mCurrentIconDialog = null
    }

    fun setCurrentDialog(dialog: IconAlertDialog) {
        mCurrentIconDialog = dialog
    }

    /**
     * Sorts the lists, then inserts each one not yet in mLoadedIdSet at startPos onward. pos
     * advances only for inserted rows, so new rows stay contiguous, and duplicates are only
     * counted. The trailing dummy spacer is removed before inserting and re-added afterwards, but
     * only when the result is non-empty.
     */
    fun addNewUserListDataToList(result: List<UserList>, startPos: Int) {

        val st = System.currentTimeMillis()

        logger.ii("result[${result.size}]")
        var duplicateCount = 0
        var pos = startPos
        if (result.isNotEmpty()) {
            // 自分の作成したリストが先頭にくるように調整する
            val paramScreenName = paneInfo.param.screenName
            val tabAccountId = tabAccountId

            // Order: lists whose owner has the pane's screen name, then lists owned by the tab
            // account, then higher list ids first. Example: ids 10 (other owner), 20 and 30
            // (pane's owner) sort to 30, 20, 10.
            val sortedResult = result.sortedWith(
                compareBy(
                    { if (it.user.screenName == paramScreenName?.screenName) 0 else 1 },
                    { if (it.user.id == tabAccountId.value) 0 else 1 },
                    { -it.id }
                ))
            // The old spacer is removed first so that only one spacer is present after the new
            // rows are added.
            statusListOperator.removeLastDummySpacer()
            for (l in sortedResult) {
                logger.dd("sorted userlist: [" + l.id + "][" + l.fullName + "]")

                // id判定して未読み込みなら追加
                if (!mLoadedIdSet.contains(l.id)) {
                    mStatusList.add(pos, UserlistListData(l))
                    mLoadedIdSet.add(l.id)
                    ++pos
                } else {
                    logger.dd(" 重複:" + l.name)
                    ++duplicateCount
                }
            }
            statusListOperator.addDummySpacer(2.0)
        }

        logger.ddWithElapsedTime(
            "loaded: new[" + result.size + "]" +
                    " size[" + mStatusList.size + "][$duplicateCount]" +
                    " elapsed[{elapsed}ms]",
            st
        )
    }

    /**
     * Applies scrollInfo, which was restored in onCreate or captured in onSaveInstanceState.
     */
    fun restoreScrollPos() {
        mRecyclerViewPresenter.restoreScrollPos(activity, scrollInfo)
    }

    /**
     * A long press on reload cancels a running job or starts a force reload that deletes the cache
     * first; every other button is reported as not consumed.
     */
    override fun onLongClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        var consumed = true
        when (buttonFunction) {
            BottomToolbarFunction.RELOAD -> {
                if (pagerFragmentViewModel.isCurrentJobRunning) {
                    doCancelTask()
                } else {
                    logger.d("▼onLongClickToolbarUpdateButton: リロードボタン長押しによる完全リロード開始")
                    consumed = doForceReload()
                }
            }
            else -> consumed = false
        }
        return consumed
    }

    /**
     * Renames the first TW_LIST tab in the in-memory deck whose list id and old name both match.
     * For example, tab (7, "A") with "A" -> "B" becomes (7, "B"). The deck is then saved through
     * saveDeckIfHome, and the side menu and pager are rebuilt to show the new name.
     */
    private fun updateListTabName(listId: Long, originalListName: String?, newListName: String?) {
    	logger.ii("listId[$listId], name[$originalListName] -> [$newListName]")

        if (originalListName == null || newListName == null) {
            logger.ww("リスト名が null なので続行不可")
            return
        }
        if (originalListName == newListName) {
            logger.ii("リスト名が変化していないので処理不要")
            return
        }

        logger.dd("リスト名が変化したので該当するタブを探す")
        val tabInfo = mainActivityViewModel.deck.value.firstOrNull {
            it.type == PaneType.TW_LIST &&
                    it.param.listId == listId &&
                    it.param.listName == originalListName
        }
        if (tabInfo == null) {
            logger.ii("該当するリスト名のタブがなかったので処理不要[$originalListName]")
            return
        }

        logger.dd("該当するタブがあったのでリスト名を更新する")
        tabInfo.param.listName = newListName

        mainActivityViewModel.saveDeckIfHome()

        mainActivityViewModel.setupSideMenuEvent.call()
        mainActivityViewModel.notifyPagerDataSetChanged.call()
    }
}
