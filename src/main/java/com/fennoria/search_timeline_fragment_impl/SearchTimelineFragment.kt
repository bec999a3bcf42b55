/*
 * Runs tweet searches inside a timeline pane and manages the inline search bar above the list. The
 * typed text flows from searchEdit through doLoadSearch, or through startSearchNextQuery for
 * paging rows, into a twitter4j Query that SearchFetcher fetches asynchronously. Three fields hold
 * the search bar's state: mLastSelectedSavedSearch and mLastLoadedSavedSearchList track the
 * server-side saved searches, and mPreviousSearchTextForUndo switches the clear button between
 * clear and undo. A home-deck search tab that stores its query in paneInfo.param.searchName writes
 * any new query back to the pane and to the deck, then force-reloads. Every binding access assumes
 * the view exists, between onCreateView and onDestroyView.
 */
package com.fennoria.search_timeline_fragment_impl

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import com.fennoria.core.C
import com.fennoria.core.presenter.ShowHashtagListMenuPresenter
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.QueryListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.DeckType
import com.fennoria.domain.IconSize
import com.fennoria.domain.PaneType
import com.fennoria.domain.RecentHashtags
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.icon_api.toDrawable
import com.fennoria.pf_search_timeline_fragment_impl.usecase.CreateSavedSearchUseCase
import com.fennoria.pf_search_timeline_fragment_impl.usecase.DeleteSavedSearchUseCase
import com.fennoria.pf_search_timeline_fragment_impl.usecase.LoadSavedSearchUseCase
import com.fennoria.search_timeline_fragment_impl.usecase.SearchFetcher
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.PagerType
import com.fennoria.shared_core.util.SearchUtil
import com.fennoria.shared_core.util.getGuessPagerType
import com.fennoria.timeline_fragment_api.SearchTimelineFragmentInterface
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.databinding.FragmentTimelineBinding
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.presenter.ScrollPosChooser

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.SoftKeyboardUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import twitter4j.Query
import twitter4j.ResponseList
import twitter4j.SavedSearch

// 検索タイムライン
class SearchTimelineFragment :
    TimelineFragment(),
    SearchTimelineFragmentInterface {
    /**
     * Nulled in onDestroyView, after which binding throws NullPointerException through `!!`. Code
     * that can run after the view is gone, such as getSearchText, reads _binding directly instead.
     */
    private var _binding: FragmentTimelineBinding? = null
    internal val binding get() = _binding!!

    /**
     * Non-empty only after a clear. Any later text change or an undo empties it again, and its
     * emptiness decides whether the clear button shows the undo icon.
     */
    private var mPreviousSearchTextForUndo: String = "" // Undo用の検索文字列
    /**
     * Each value maps to one icon in setClearUndoButtonImage. CLEAR_TAPPING is used only while a
     * finger is down on the button.
     */
    enum class ClearUndoButtonState {
        CLEAR_TAPPING, CLEAR, UNDO
    }

    /**
     * Set only when a saved search is picked from the menu in a tab without a stored query. While
     * non-null, the save/delete button deletes that saved search, and any edit of the search text
     * resets it to null.
     */
    var mLastSelectedSavedSearch: SavedSearch? = null

    // Config Activityから戻った後のコールバック
    private val configLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        onConfigResult(result)
    }

    /**
     * Only SEARCH is handled here. Its result is whatever onClickToolbarSearchButton returns, so
     * it is false when the deck has no plain search tab.
     */
    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        when (buttonFunction) {
            BottomToolbarFunction.SEARCH -> {
                return onClickToolbarSearchButton()
            }
            else -> {
                //  デフォルト処理
                return super.onClickBottomToolbarButton(buttonFunction)
            }
        }
    }

    /**
     * 検索入力タブに移動する。すでに検索入力タブの場合は保存された検索を表示する。
     */
    private fun onClickToolbarSearchButton(): Boolean {
        // The `!!` requires the current page to have been set before the toolbar can be tapped.
        val sourcePage = mainActivityViewModel.getCurrentPage().value!!
        val tabCount = mainActivityViewModel.getTabCount()
        for (index in 0 until tabCount) {
            val pi = mainActivityViewModel.paneInfo(index)
            // A plain search tab is TW_SEARCH with no stored query, and the first match wins.
            // Example: with tabs [home, TW_SEARCH "cats", TW_SEARCH null] while on page 0, the
            // current page becomes 2.
            if (pi.type == PaneType.TW_SEARCH && pi.param.searchName == null) {
                if (sourcePage == index) {
                    // すでに検索タブの場合、保存された検索のメニューを表示する
                    showSearchSelectMenuOrStartSearchLoadTask()
                } else {
                    // 検索タブに移動する
                    mainActivityViewModel.getCurrentPage().value = index
                }
                // Returning true tells the caller the tap was handled, whether the tab switched or
                // the menu opened.
                return true
            }
        }
        // Reached when only pinned search tabs or no search tabs exist.
        return false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        logger.dd("■", "start")
        // The binding must be inflated before the refresh layout and recycler view are handed to
        // mRecyclerViewPresenter, and before prepareSearchArea reads binding.
        _binding = FragmentTimelineBinding.inflate(inflater, container, false)
        val v = binding.root
        mSwipeRefreshLayout = binding.refresh
        mRecyclerViewPresenter.mRecyclerView = binding.list
        // The `!!` relies on mSwipeRefreshLayout having just been assigned from binding.refresh.
        mRecyclerViewPresenter.setupSwipeRefreshLayoutRecyclerView(mSwipeRefreshLayout!!, activity)

        prepareSearchArea() // 検索エリアを生成

        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
        return v
    }

    override fun onDestroyView() {
        // Cleared before super so that nothing reached from the superclass teardown can use the
        // destroyed views through binding.
        _binding = null
        super.onDestroyView()
    }

    override fun onResume() {
        logger.ddWithElapsedTime("[{elapsed}ms]", C.sStartedAt)
        super.onResume()

        // 検索文字列がある場合はTimelineFragment処理後にキーボードを閉じる
        val searchText = getSearchText()
        // The keyboard is hidden only when text already exists, so an empty search tab keeps the
        // keyboard available for typing.
        if (searchText != null && searchText.isNotEmpty()) {
            logger.dd("キーボードを隠す")
            hideSoftKeyboard()
        }
    }

    override fun onRefresh() {
        logger.dd("")
        val activity = activity ?: return
        // For any pane type other than TW_SEARCH, a pull-to-refresh does nothing here.
        if (paneType == PaneType.TW_SEARCH) {
            doLoadSearch(activity)
        }
    }

    /**
     * ツイート検索のロード処理を行う
     */
    private fun doLoadSearch(context: Context) {
        // タイムライン取得
        logger.dd("start")
        val searchEdit = binding.searchEdit
        // The raw text is used for the empty check and for comparison with the stored searchName.
        // Only the converted realQuery is sent.
        val query = searchEdit.text.toString()

        // 空文字の場合は少し待ってからリフレッシュ表示を止める
        if (query.isEmpty()) {
            // Launched in the view lifecycle scope, so the delayed stop is dropped if the view is
            // destroyed first.
            viewLifecycleOwner.lifecycleScope.launch {
                delay(10)
                setSwipeRefreshLayoutRefreshing(false)
            }
            return
        }

        // すでにロード中の場合は終了
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            // The request is rejected rather than queued, and the user sees a toast.
            logger.dd("current job is running")
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        // DBクリア処理
        val currentOption = paneInfo.param.searchName
        // Example: a pinned tab stored "cats" and the user now searches "dogs". The tab text
        // becomes "dogs" and a force reload runs instead of this load. Searching "cats" again
        // appends to the existing list.
        if (isPinnedSearchTab()) {
            if (query != currentOption) {
                // 検索文字列が変わった場合は旧検索文字列のツイートを削除するため強制リロードする
                logger.dd("クエリ変更のため、旧クエリ分のDBを削除するためにforce発行")
                updateSearchTabTextIfTabbedSearch(query)
                doForceReload()
                return
            }
            logger.dd("前回と同じ検索クエリなので追加検索する")
        } else {
            // Tabs that are not pinned always start from an empty list, and the adapter is told
            // right away.
            viewModel.statusListOperator.clear() // 固定の検索タブでなければクリア
            viewModel.notifyListDataChanged()
        }

        // Resets the button label to Save for a fresh search. Visibility and enabled state are not
        // changed here.
        binding.searchSaveDeleteButton.setText(R.string.search_save_button)

        // SearchUtil turns the typed text into the query string that is actually sent. The page
        // size comes from the loaded config.
        val realQuery = SearchUtil.makeRealQueryText(query)
        val q = Query(realQuery)
        q.count = TPConfig(logger).getTweetGetCount()

        // 検索実行(非同期処理)
        launch(coroutineContext) {
            logger.dd("query: [$realQuery]")
            SearchFetcher(
                this@SearchTimelineFragment,
                TPConfig.getScrollPosAfterAcquiredNewTweets()
            ).fetchAsync(q)
        }
    }

    /**
     * Returns false so the normal click still fires. The click handler runs after ACTION_UP and
     * sets the final icon, CLEAR or UNDO, over the CLEAR set here.
     */
    private fun onClearUndoButtonTouched(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                setClearUndoButtonImage(v as ImageButton, ClearUndoButtonState.CLEAR_TAPPING)
            }
            MotionEvent.ACTION_UP -> {
                setClearUndoButtonImage(v as ImageButton, ClearUndoButtonState.CLEAR)
            }
        }
        return false
    }

    private fun onClearUndoButtonClicked(v: View) {
        clearOrUndoEditText(v)
    }

    /**
     * Only ACTION_DOWN is examined. Consuming left at caret position 0 and right at the text end
     * stops the default key handling, such as moving focus out of the field.
     */
    private fun onSearchEditKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            val editText = v as EditText
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                // 左キー
                logger.d("searchEdit.onKey(LEFT): [" + editText.selectionStart + "," + editText.selectionEnd + "][" + editText.length() + "]")
                // Uses selectionStart for left and selectionEnd for right, so with a selection the
                // key still works until its edge reaches the end of the text.
                return if (editText.selectionStart == 0) {
                    logger.d("searchEdit.onKey(LEFT): ignore (already left)")
                    true
                } else {
                    false
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // 右キー
                logger.d("searchEdit.onKey(RIGHT): [" + editText.selectionStart + "," + editText.selectionEnd + "][" + editText.length() + "]")
                return if (editText.selectionEnd == editText.length()) {
                    logger.d("searchEdit.onKey(RIGHT): ignore (already right)")
                    true
                } else {
                    false
                }
            }
        }
        return false
    }

    private fun onSearchEditFocusChanged(v: View, hasFocus: Boolean) {
        logger.d("SearchTimelineFragment: SearchEdit.onFocusChange[" + hasFocus + "]")

        // The focus callback can arrive without a view. Reading binding then would throw.
        if (view == null) {
            return
        }
        // クリアボタンの表示／非表示切替
        val searchClearButton = binding.searchClearButton
        // The clear/undo button is shown only while the field has focus. Hiding the keyboard
        // through hideSoftKeyboard moves focus away and so also hides it.
        searchClearButton.visibility = if (hasFocus) View.VISIBLE else View.GONE
    }

    private fun onSearchButtonClicked(activity: FragmentActivity, v: View) {
        val searchEdit = binding.searchEdit
        val query = searchEdit.text.toString()
        // An empty field is ignored: no keyboard change, no reload, no tab update.
        if (query.isNotEmpty()) {
            SoftKeyboardUtil.hideSoftKeyboard(activity, v)
            doReload()
            // Runs after doReload has been started, so a pinned tab persists the new query as
            // well.
            updateSearchTabTextIfTabbedSearch(query)
        }
    }

    private fun onSearchSaveDeleteButtonClicked(activity: FragmentActivity, v: View) {
        val savedSearch = mLastSelectedSavedSearch
        if (savedSearch != null) {
            // 保存された検索を選択中の場合: 削除する
            coroutineTarget.launch {
                // A null result from deleteAsync ends the coroutine with the selection and cache
                // left as they were.
                DeleteSavedSearchUseCase(this@SearchTimelineFragment, savedSearch).deleteAsync() ?: return@launch
                mLastSelectedSavedSearch = null
                // Dropping the cache makes the next saved-search menu load a fresh list through
                // LoadSavedSearchUseCase.
                mLastLoadedSavedSearchList = null
                updateSearchSaveDeleteButton()
            }
        } else {
            // 現在の検索文字列がある場合: 保存する
            val searchEdit = binding.searchEdit
            val query = searchEdit.text.toString()
            if (query.isNotEmpty()) {
                // Only creates the saved search. mLastSelectedSavedSearch is not set here, so the
                // label stays Save.
                coroutineTarget.launch {
                    CreateSavedSearchUseCase(this@SearchTimelineFragment, query).createAsync()
                }
            }
        }
    }

    private fun onSaveToTabButtonLongClicked(activity: FragmentActivity, v: View): Boolean {
        addToTabWithConfirmDialog(activity)
        // Returning true consumes the long press, so the short-click save/delete action does not
        // also run.
        return true
    }

    private fun onSaveToTabButtonClicked(v: View) {
        addTabToHome()
    }

    private fun onSaveToTabOnClosedButtonClicked(v: View) {
        addTabToHome()
    }

    private fun onConfigButtonClicked(v: View) {
        val intent = activityProvider.createConfigActivityIntent(
            requireContext(),
            3
        )
        // The result comes back to onConfigResult through configLauncher, which is registered when
        // the fragment is constructed.
        configLauncher.launch(intent)
    }

    // Config Activityから戻った後の処理
    private fun onConfigResult(result: ActivityResult) {
        // Config is reloaded and all tabs are refreshed whatever result code the config screen
        // returned.
        TPConfig(logger).load()
        fennoRiaActivity?.updateAllTabs()
    }

    private fun onSearchAreaMaximizeClicked(v: View) {
        setSearchAreaAnimation(true)
    }

    private fun onSearchAreaMinimizeClicked(v: View) {
        setSearchAreaAnimation(false)
    }

    private fun onUserMenuButtonClicked(v: View) {
        showUserSearchMenu()
    }

    private fun onHashtagButtonClicked(v: View) {
        showHashtagsMenu()
    }

    private fun hideSoftKeyboard() {
        // Moving focus to the list also fires onSearchEditFocusChanged, which hides the clear
        // button.
        mRecyclerViewPresenter.requestFocus() // SearchEditからフォーカスを外してキーボードを隠す

        // 少し待ってからキーボードを隠す
        launch {
            // The delay runs in the fragment's own scope, and activity may be null by the time it
            // ends.
            delay(100)
            SoftKeyboardUtil.hideSoftKeyboard(activity, mRecyclerViewPresenter.mRecyclerView)
        }
    }

    /**
     * 検索入力エリアを準備する
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun prepareSearchArea() {
        // With no activity, the search area stays as inflated and no listener is attached.
        val activity = activity ?: return

        // 検索入力UIを表示
        binding.searchAreaOpened.visibility = View.VISIBLE

        val searchEdit = binding.searchEdit
        searchEdit.visibility = View.VISIBLE
        // Fires for programmatic setText calls too, such as the initial text, undo and
        // saved-search picks. Callers that want to keep a selection or undo text must set it after
        // setText.
        searchEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (mLastSelectedSavedSearch != null) {
                    mLastSelectedSavedSearch = null
                    val searchSaveDeleteButton = binding.searchSaveDeleteButton
                    searchSaveDeleteButton.setText(R.string.search_save_button)
                    // Disabled here, and enabled again only by updateSearchSaveDeleteButton.
                    searchSaveDeleteButton.isEnabled = false
                }
                if (mPreviousSearchTextForUndo.isNotEmpty()) {
                    mPreviousSearchTextForUndo = ""
                    val searchClearButton = binding.searchClearButton
                    setClearUndoButtonImage(searchClearButton, ClearUndoButtonState.CLEAR)
                }
            }

            override fun afterTextChanged(s: Editable) {
            }
        })
        searchEdit.setOnEditorActionListener { v, _, event ->
            // IME のアクション、または物理キーの Enter
            if (event == null || (event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)) {
                logger.d("onEditorAction: enter")
                // IME を閉じる
                val searchText: String = searchEdit.text.toString()
                if (searchText.isNotEmpty()) {
                    SoftKeyboardUtil.hideSoftKeyboard(activity, v)
                    doReload()
                    updateSearchTabTextIfTabbedSearch(searchText)
                }
                // Consumed even when the text is empty, so an empty field neither closes the IME
                // nor searches.
                return@setOnEditorActionListener true
            }
            false
        }
        searchEdit.setOnKeyListener { v, keyCode, event -> onSearchEditKey(v, keyCode, event) }

        // 初期文字列
        val searchName = paneInfo.param.searchName
        if (searchName != null) {
            // The text watcher is already attached, but its state is empty at this point, so this
            // setText changes nothing else.
            searchEdit.setText(searchName)
        }
        searchEdit.setOnFocusChangeListener { v, hasFocus -> onSearchEditFocusChanged(v, hasFocus) }

        // 保存された検索タブかどうかで表示UIを変える
        val isSearchWithCriteria = searchName != null
        // Tabs with a stored query start with the search area collapsed, and plain search tabs
        // start with it open. This overrides the VISIBLE set above.
        binding.searchAreaOpened.visibility = if (isSearchWithCriteria) View.GONE else View.VISIBLE
        binding.searchAreaClosed.visibility = if (isSearchWithCriteria) View.VISIBLE else View.GONE

        // SearchButton
        val searchButton = binding.searchButton
        searchButton.visibility = View.VISIBLE
        searchButton.setOnClickListener { v -> onSearchButtonClicked(activity, v) }

        // SaveDeleteButton
        val searchSaveDeleteButton = binding.searchSaveDeleteButton
        // Hidden and disabled at start. updateSearchSaveDeleteButton is what shows and enables it.
        searchSaveDeleteButton.visibility = View.GONE
        searchSaveDeleteButton.isEnabled = false
        searchSaveDeleteButton.setOnClickListener { v -> onSearchSaveDeleteButtonClicked(activity, v) }
        searchSaveDeleteButton.setOnLongClickListener { v -> onSaveToTabButtonLongClicked(activity, v) }

        // SaveToTabButton
        val searchSaveToTabButton = binding.searchSaveToTabButton
        searchSaveToTabButton.setOnClickListener { v -> onSaveToTabButtonClicked(v) }

        // SaveToTapButtonOnClosed (ツールバー領域)
        val searchSaveToTabButtonOnClosed = binding.searchSaveToTabButtonOnClosed
        searchSaveToTabButtonOnClosed.setOnClickListener { v -> onSaveToTabOnClosedButtonClicked(v) }
        // In the home deck a tab with a stored query already is a home tab, so the add-to-tab
        // button is hidden there.
        if (mainActivityViewModel.isHome() && isSearchWithCriteria) {
            // ホーム画面の保存された検索タブでは表示しない
            searchSaveToTabButtonOnClosed.visibility = View.GONE
        }

        // 設定ボタン
        val configButton = binding.searchConfigButton
        configButton.visibility = View.VISIBLE
        configButton.setOnClickListener { v -> onConfigButtonClicked(v) }

        // Hashtagボタン、ユーザーメニュー
        val isSpecificSearch = paneInfo.param.searchName != null
        val hashtagButtonOnClosed = binding.hashtagButton
        val userButtonOnClosed = binding.userMenuButton
        if (!isSpecificSearch) {
            hashtagButtonOnClosed.visibility = View.VISIBLE
            userButtonOnClosed.visibility = View.VISIBLE
            hashtagButtonOnClosed.setImageDrawable(
                TPIcons.hashtag.toDrawable(
                    activity,
                    IconSize(20)
                )
            )
            hashtagButtonOnClosed.setOnClickListener { v -> onHashtagButtonClicked(v) }
            userButtonOnClosed.setImageDrawable(
                TPIcons.user.toDrawable(
                    activity,
                    IconSize(20)
                )
            )
            userButtonOnClosed.setOnClickListener { v -> onUserMenuButtonClicked(v) }
        } else {
            // タブで検索項目を持っている場合はhashtagボタンとユーザーメニューを表示しない
            hashtagButtonOnClosed.visibility = View.GONE
            userButtonOnClosed.visibility = View.GONE
        }

        // _binding.searchAreaOpened
        binding.minimizeSearchAreaButton.setImageDrawable(
            TPIcons.minimizeButton.toDrawable(
                activity,
                IconSize(20)
            )
        ) // "－"
        binding.minimizeSearchAreaButton.setOnClickListener { v -> onSearchAreaMinimizeClicked(v) }

        // _binding.searchAreaClosed
        binding.maximizeSearchAreaButton.setImageDrawable(
            TPIcons.maximizeButton.toDrawable(
                activity,
                IconSize(20)
            )
        ) // "≡"
        binding.maximizeSearchAreaButton.setOnClickListener { v -> onSearchAreaMaximizeClicked(v) }

        val searchClearButton = binding.searchClearButton
        searchClearButton.visibility = View.GONE
        // Hidden until the field gains focus, and starting with the clear icon because no undo
        // text exists yet.
        setClearUndoButtonImage(searchClearButton, ClearUndoButtonState.CLEAR)
        searchClearButton.setOnTouchListener { v, event -> onClearUndoButtonTouched(v, event) }
        searchClearButton.setOnClickListener { v -> onClearUndoButtonClicked(v) }

        // 検索アクティビティの場合の設定
        val fennoRiaActivity = this.fennoRiaActivity!!
        // Only a deck of type SEARCH loads on startup. Other decks wait for a search action or a
        // refresh.
        if (fennoRiaActivity.viewModel.intentData.deckType == DeckType.SEARCH) {
            logger.d("検索アクティビティ用設定")

            // すでに検索文字列が設定済みの場合はキーボードを閉じそれ以外は開く
            when {
                // A non-empty stored query means results can be loaded right away, so the keyboard
                // is hidden first.
                !searchName.isNullOrEmpty() -> {
                    // キーボードを隠す
                    hideSoftKeyboard()

                    launch {
                        // ツイート読み込み
                        doReload()
                    }
                }
                else -> {
                    logger.d("IME自動表示")
                    // Requesting focus makes the clear button visible through the focus listener.
                    searchEdit.requestFocus()

                    // ツイート読み込み
                    launch {
                        doReload()
                    }
                }
            }
        }
    }

    /**
     * Example: the field holds "cats". A tap clears it, stores "cats" and shows UNDO. A second tap
     * on the empty field restores "cats", empties the stored text and shows CLEAR. A tap on an
     * empty field with nothing stored does nothing.
     */
    private fun clearOrUndoEditText(v: View) {
        val searchEdit = binding.searchEdit
        val query = searchEdit.text.toString()
        try {
            if (query.isEmpty()) {
                if (mPreviousSearchTextForUndo.isNotEmpty()) {
                    // Undo処理
                    searchEdit.setText(mPreviousSearchTextForUndo)
                    // The watcher has already emptied the undo text during setText. This
                    // assignment just keeps the outcome explicit.
                    mPreviousSearchTextForUndo = ""
                    setClearUndoButtonImage(v as ImageButton, ClearUndoButtonState.CLEAR)
                }
            } else {
                // Clear処理
                searchEdit.setText("")
                // Must come after setText(""), whose watcher call empties
                // mPreviousSearchTextForUndo. Otherwise the saved text would be wiped.
                mPreviousSearchTextForUndo = query
                setClearUndoButtonImage(v as ImageButton, ClearUndoButtonState.UNDO)
            }
        } catch (e: NullPointerException) {
            logger.ee(e)
        }
    }

    private fun setClearUndoButtonImage(v: ImageButton, state: ClearUndoButtonState) {
        // With no activity, the icon is left unchanged.
        val activity = activity ?: return
        v.setImageDrawable(
            when (state) {
                ClearUndoButtonState.UNDO -> TPIcons.undoButton
                ClearUndoButtonState.CLEAR -> TPIcons.clearButton
                ClearUndoButtonState.CLEAR_TAPPING -> TPIcons.clearButtonTapping
            }.toDrawable(activity, IconSize(18))
        )
    }

    /**
     * 検索エリアを開閉する
     *
     * @param visible true: 開く, false: 閉じる
     */
    private fun setSearchAreaAnimation(visible: Boolean) {
        // Opening puts the open area at -travel with the closed bar already hidden, then slides it
        // to 0. Closing slides it from 0 to -travel, and at the end shows the closed bar, hides
        // the open area and resets the offset.
        val searchAreaOpened = binding.searchAreaOpened
        val searchAreaClosed = binding.searchAreaClosed

        run {
            val maximizeButton = binding.maximizeSearchAreaButton
            val minimizeButton = binding.minimizeSearchAreaButton
            searchAreaOpened.visibility = View.VISIBLE
            // Worked number: a 40 px maximize button gives travel 60 when opening, and a 40 px
            // minimize button gives 48 when closing. A button not yet laid out has height 0, which
            // gives no movement.
            val travel: Int = if (visible) {
                // 開く場合は最大化ボタンのサイズをもとに移動
                (maximizeButton.height * 1.5).toInt()
            } else {
                // 閉じる場合は最小化ボタンのサイズをもとに移動
                (minimizeButton.height * 1.2).toInt()
            }
            logger.dd("animation start, visible[$visible], travel[$travel]")
            val searchAreaOpenedAnim =
                ObjectAnimator.ofFloat(searchAreaOpened, "translationY", (if (visible) 0 else -travel).toFloat())
            searchAreaOpened.translationY = if (visible) -travel.toFloat() else 0f
            if (visible) {
                searchAreaClosed.visibility = View.GONE
            }
            searchAreaOpenedAnim.duration = 300
            searchAreaOpenedAnim.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    logger.dd("animation end, visible[$visible]")
                    // The offset is reset so the next animation starts from a known position, and
                    // a hidden area keeps no offset.
                    searchAreaOpened.translationY = 0f
                    if (!visible) {
                        searchAreaClosed.visibility = View.VISIBLE
                    }
                    searchAreaOpened.visibility = if (visible) View.VISIBLE else View.GONE
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            searchAreaOpenedAnim.start()
        }
    }

    /**
     * ハッシュタグ候補メニューを表示する
     */
    private fun showHashtagsMenu() {
        val activity = activity ?: return
        // The picked tag opens a new search deck with a leading hash, for example "kotlin" becomes
        // "#kotlin", and the tag is recorded in RecentHashtags.
        ShowHashtagListMenuPresenter(activity).show { hashtag ->
            val intent = activityProvider.createMainActivityIntent(requireContext(), DeckType.SEARCH, tabAccountId)
            intent.putExtra("TARGET_DATA", "#$hashtag")
            startActivity(intent)
            RecentHashtags.add(hashtag)
        }
    }

    private fun showUserSearchMenu() {
        val activity = activity ?: return
        // ユーザー関連
        val alertDialogBuilder = activity.createIconAlertDialogBuilderFromIconProvider()
        // Does nothing when fennoRiaActivity or its mainUseCaseProvider is null, because of the
        // safe calls.
        alertDialogBuilder.addMenu(R.string.menu_show_user, TPIcons.profile) {
            val act = fennoRiaActivity
            act?.mainUseCaseProvider?.showUserSelectDialog(
                act,
                act.lifecycleScope
            ) { user ->
                act.mainUseCaseProvider?.showUserTimeline(act, user)
            }
        }
        alertDialogBuilder.addMenu(R.string.menu_search_user, TPIcons.search) {
            val intent = activityProvider.createMainActivityIntent(requireContext(), DeckType.SEARCH_USER, AccountId.DEFAULT)
            // The current search text, when the view still exists, is passed to the user search
            // screen as its starting query.
            getSearchText()?.let {
                intent.putExtra("TARGET_DATA", it)
            }
            startActivity(intent)
        }
        alertDialogBuilder.addMenu(R.string.menu_show_block_users, TPIcons.block) {
            val intent = activityProvider.createMainActivityIntent(requireContext(), DeckType.BLOCKS, AccountId.DEFAULT)
            startActivity(intent)
        }
        alertDialogBuilder.show()
    }

    /**
     * 次ページListDataが指定された場合のpager処理
     */
    override fun firePager(listData: ListData, position: Int) {
        when (listData.type) {
            // The cast relies on every SEARCH_NEXT_QUERY row being a QueryListData.
            ListData.Type.SEARCH_NEXT_QUERY -> startSearchNextQuery(listData as QueryListData, position)
            else -> {
                // 従来処理(super)
                super.firePager(listData, position)
            }
        }
    }

    private fun startSearchNextQuery(listData: QueryListData, position: Int) {
        // すでにロード中の場合は終了
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            // Same guard as doLoadSearch: a paging tap during a running job is rejected with a
            // toast.
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }
        // The pager type is guessed from the ids in the row's query and decides what the scroll
        // choice offers.
        val pagerType = listData.query.getGuessPagerType()
        logger.dd("maxId[" + listData.query.maxId + "], since[" + listData.query.sinceId + "], count[" + listData.query.count + "], pagerType[" + pagerType + "], position[" + position + "/" + viewModel.statusListSize + "]")

        // ギャップ取得かつ次のポジションがツイートの場合は取得後のスクロール動作を選択する
        val isNextPositionTweet = pagerType === PagerType.PreviousOrGap && viewModel.isNextPositionStatus(position, ListData.Type.STATUS)

        // Main dispatcher, because ScrollPosChooser may show a dialog and the pager row is updated
        // afterwards.
        lifecycleScope.launch(Dispatchers.Main) {
            val selector = ScrollPosChooser(requireContext())
            // A null result means the user cancelled the choice. The row then stays as it was and
            // no fetch starts.
            val scrollPosAfterFetch = selector.getOrSelectByDialog(
                isNextPositionTweet,
                pagerType,
                false
            ) ?: run {
                logger.dd("cancel")
                return@launch
            }

            // Loading表示更新
            listData.pagerLoading = true
            notifyPagerItemChanged(position)

            // 検索実行
            val statusListener = SearchFetcher(
                this@SearchTimelineFragment,
                scrollPosAfterFetch
            )
            statusListener.fetchAsync(listData.query)
        }
    }

    // The text typed in the search field; null once the view is gone.
    override fun getSearchText(): String? = _binding?.searchEdit?.text?.toString()

    // A search tab of the home deck that keeps its query (searchName) in the deck.
    private fun isPinnedSearchTab(): Boolean = mainActivityViewModel.isHome() && paneInfo.param.searchName != null

    // HOMEの検索タブの検索文字列が現在の検索文字列とことなる場合、設定を更新する
    private fun updateSearchTabTextIfTabbedSearch(query: String) {
        // HOMEの時だけ、検索文字列を保存する
        if (!mainActivityViewModel.isHome()) {
            // Only home-deck tabs persist their query, so other decks keep the typed text only in
            // the field.
            logger.d("updateSearchTabText: ホームではないので更新しない")
            return
        }
        val searchName = paneInfo.param.searchName
        if (searchName == null) {
            logger.d("updateSearchTabText: 保存された検索タブではないので更新しない")
            return
        }
        // An unchanged query skips the JSON rebuild and the deck save.
        if (query == searchName) {
            logger.d("updateSearchTabText: 検索文字列が同一なので更新しない")
            return
        }

        // 異なる場合のみ更新処理を行う
        logger.d("updateSearchTabText: 更新[$query]")

        // Example: a home tab storing "cats" searched with "dogs". paneInfo and the deck entry
        // with the same tabKey both become "dogs", then the deck is saved and every tab refreshed.
        val tabKey = pagerFragmentViewModel.paneInfo.tabKey
        paneInfo.param.searchName = query
        // Rebuilds the pane's stored JSON after the param change, so the saved form matches
        // paneInfo.
        pagerFragmentViewModel.recreatePaneInfoJson()

        mainActivityViewModel.deck.value
            .find { it.tabKey == tabKey }
            ?.param?.searchName = paneInfo.param.searchName
        mainActivityViewModel.saveDeckIfHome()
        val fennoRiaActivity = this.fennoRiaActivity?: return
        fennoRiaActivity.updateAllTabs()
    }

    // 選択した検索文字列で検索する
    override fun changeSearchKeyword(query: String?) {
        // Unlike updateSearchTabTextIfTabbedSearch, this updates the pane query without checking
        // for home or for a change, and it always force-reloads. setText also clears any
        // saved-search selection through the watcher.
        logger.dd("検索Editに反映する")
        binding.searchEdit.setText(query)
        logger.dd("paneInfo も変更する [" + paneInfo.param.searchName + "] => [" + query + "]")

        // PaneParam を更新する
        paneInfo.param.searchName = query

        // PagerFragmentViewModel に変更済みJSONデータを生成して保存する
        pagerFragmentViewModel.recreatePaneInfoJson()

        // Force reload 実行
        doForceReload()
    }

    override fun doStartSearch(query: String?) {
        logger.d("doStartSearch [$query]")
        // Non-search panes and running jobs drop the request silently, with a log entry only.
        if (paneType != PaneType.TW_SEARCH) {
            logger.ww("検索タブではないので終了")
            return
        }
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            logger.ww("通信中なのでキャンセルする")
            return
        }
        launch {
            // Runs in the fragment's scope after 100 ms, and binding requires the view to still
            // exist then.
            delay(100)
            val v = binding.searchEdit
            if (query != null) {
                // SearchEdit に書き戻しておく
                v.setText(query)
                // Cleared after setText, so the selection is dropped even if the text was
                // unchanged and the watcher did not fire.
                mLastSelectedSavedSearch = null
                doReload()
                return@launch
            }
            // SearchEdit の内容で再検索する
            val q = v.text.toString()
            // With a null query the current field text is reused, and an empty field loads
            // nothing.
            if (q.isEmpty()) {
                logger.ii("キーワード未入力なのでロードしない")
                return@launch
            }
            mLastSelectedSavedSearch = null
            doReload()
        }
    }

    private fun addToTabWithConfirmDialog(activity: FragmentActivity) {
        // An empty field gives no dialog. Confirming runs the same addTabToHome as a short click.
        if (binding.searchEdit.text.toString().isEmpty()) {
            // 文字列が空の場合は何もしない
            return
        }

        MyAlertDialog.Builder(activity)
            .setMessage(R.string.add_search_page_confirm_message)
            .setPositiveButton(R.string.common_yes) { _, _ -> addTabToHome() }
            .setNegativeButton(R.string.common_no, null)
            .show()
    }

    private fun addTabToHome() {
        val query = getSearchText()
        // Also covers a destroyed view, where getSearchText returns null.
        if (query.isNullOrEmpty()) {
            return
        }
        val act = fennoRiaActivity ?: return
        // Does nothing when the activity or its use-case provider is missing. target must be set
        // before addSearchTabToHome.
        act.mainUseCaseProvider?.addHomeTabUseCase?.run {
            target(act)
            addSearchTabToHome(query)
        }
    }

    /**
     * Always shows and enables the button. The label is Delete while a saved search is selected,
     * otherwise Save.
     */
    fun updateSearchSaveDeleteButton() {
        // Reads binding, so it must run while the view exists, for example when a delete coroutine
        // finishes.
        binding.searchSaveDeleteButton.visibility = View.VISIBLE
        binding.searchSaveDeleteButton.isEnabled = true
        binding.searchSaveDeleteButton.setText(
            if (mLastSelectedSavedSearch != null) {
                R.string.search_delete_button
            } else {
                R.string.search_save_button
            }
        )
    }

    /**
     * A null value means the next menu request loads the list through LoadSavedSearchUseCase. This
     * file only reads it and resets it to null after a delete.
     */
    var mLastLoadedSavedSearchList: ResponseList<SavedSearch>? = null

    override fun showSearchSelectMenuOrStartSearchLoadTask() {
        // 保存リストのロード
        if (mLastLoadedSavedSearchList != null) {
            // A cached list is shown without a network call, so it may not reflect saved searches
            // added since it was loaded.
            showSearchSelectMenu(mLastLoadedSavedSearchList!!)
        } else {
            coroutineTarget.launch {
                val lssuc = LoadSavedSearchUseCase(this@SearchTimelineFragment)
                lssuc.loadAsync()
            }
        }
    }

    fun showSearchSelectMenu(result: ResponseList<SavedSearch>) {
        // With no activity, no menu is shown.
        val activity = activity ?: return
        val alertDialogBuilder = activity.createIconAlertDialogBuilderFromIconProvider()
        alertDialogBuilder.setTitle(R.string.saved_search)
        result.forEach {
            // Items appear in the order of the list as returned. Each item captures its
            // SavedSearch as `it`.
            alertDialogBuilder.addMenu(it.name) {
                logger.dd("click: $it")
                if (paneInfo.param.searchName == null) {
                    // 保存された検索クエリを持たない一般タブの場合は、
                    // 選択した文字列をセットして検索する
                    logger.dd("選択した文字列で検索する[" + it.name + "]")
                    // A tab without a stored query reuses this pane: the name goes into the field
                    // and a reload starts.
                    binding.searchEdit.setText(it.name)
                    doReload()
                    // Must follow setText, whose watcher resets mLastSelectedSavedSearch to null.
                    // This is what turns the save button into delete.
                    mLastSelectedSavedSearch = it
                } else {
                    // 検索クエリを持つ場合は、新たに開く
                    logger.dd("文字列がある検索タブなので新たに開く")
                    // A tab with a stored query keeps it, and the picked name opens in a new
                    // search deck for the same account.
                    val intent = activityProvider.createMainActivityIntent(activity, DeckType.SEARCH, tabAccountId)
                    intent.putExtra("TARGET_DATA", it.name)
                    startActivity(intent)
                }
            }
        }
        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }
}
