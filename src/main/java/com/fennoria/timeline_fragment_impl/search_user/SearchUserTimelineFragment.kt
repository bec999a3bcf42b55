/*
 * Shows a user search as a timeline: a search box and button start a search, and each page of
 * matching users is added to the list. Submitting text or a preset initial text goes through
 * doReload, and onRefresh clears the list and starts page 1. Tapping a pager row starts the next
 * page through firePager. Searches run as SearchUserUseCase in coroutineTarget, which is handed
 * this fragment. reflectNewUserDataToList takes one page of results with its query and page
 * number. It swaps the trailing spacer and pager for the new users, and adds a new pager when more
 * pages may exist.
 */
package com.fennoria.timeline_fragment_impl.search_user

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fennoria.core.C
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.PageListData
import com.fennoria.domain.DeckType
import com.fennoria.domain.PaneType
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.friend.FriendTimelineFragment
import com.fennoria.timeline_fragment_impl.search_user.usecase.SearchUserUseCase
import jp.quasatro.util.MyLog
import jp.quasatro.util.SoftKeyboardUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import twitter4j.ResponseList
import twitter4j.User

class SearchUserTimelineFragment : FriendTimelineFragment() {

    private fun prepareSearchArea(rootView: View) {
        rootView.findViewById<View>(R.id.search_area_opened).visibility = View.VISIBLE
        val searchEdit = rootView.findViewById<View>(R.id.search_edit) as EditText
        searchEdit.visibility = View.VISIBLE
        // The condition reads as "no key event, or Enter pressed down", because && binds tighter
        // than ||. A null event comes from the keyboard's action button rather than a hardware
        // key.
        searchEdit.setOnEditorActionListener { _, _, event ->
            if (event == null || event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN) {
                MyLog.d("onEditorAction: enter")

                val word = searchEdit.text.toString()
                if (word.isNotEmpty()) {
                    SoftKeyboardUtil.hideSoftKeyboard(activity, rootView)
                    doReload()
                }
                // The action is consumed even when the box is empty, so nothing else handles it.
                // Other key events return false and keep their default handling.
                return@setOnEditorActionListener true
            }
            false
        }

        // 検索用の文字列が設定済みなら設定する
        val initialSearchText = paneInfo.param.initialSearchText
        if (initialSearchText != null && initialSearchText.isNotEmpty()) {
            searchEdit.setText(initialSearchText)

            // 少し待ってから更新ボタンをクリックしたのと同じ動きにする
            launch {
                // The reload waits 200 ms after the text is set, so it acts like a later tap on
                // the refresh button rather than running during view creation.
                delay(200L)
                doReload()
            }
        }

        val searchButton = rootView.findViewById<View>(R.id.search_button)
        searchButton.visibility = View.VISIBLE
        searchButton.setOnClickListener {
            val word = searchEdit.text.toString()
            if (word.isNotEmpty()) {
                SoftKeyboardUtil.hideSoftKeyboard(activity, rootView)
                doReload()
            }
        }

        // These search-area controls belong to other search panes and are hidden here.
        rootView.findViewById<View>(R.id.search_save_delete_button).visibility = View.GONE
        rootView.findViewById<View>(R.id.search_config_button).visibility = View.GONE
        rootView.findViewById<View>(R.id.minimize_search_area_button).visibility = View.GONE
        rootView.findViewById<View>(R.id.hashtag_button).visibility = View.GONE
        rootView.findViewById<View>(R.id.user_menu_button).visibility = View.GONE
        rootView.findViewById<View>(R.id.maximize_search_area_button).visibility = View.GONE
        rootView.findViewById<View>(R.id.search_save_to_tab_button_on_closed).visibility = View.GONE

        // ユーザー検索アクティビティ用の初期化
        if (mainActivityViewModel.intentData.deckType == DeckType.SEARCH_USER &&
            (initialSearchText == null || initialSearchText.isEmpty())) {
            MyLog.d("ユーザー検索アクティビティ用設定")

            // IMEを自動表示
            MyLog.d("IME自動表示")
            // The keyboard opens by itself only for the SEARCH_USER deck with no preset text. With
            // preset text the search already starts on its own.
            searchEdit.requestFocus()
            launch {
                delay(200L) // 少し待機してからIMEを表示する
                SoftKeyboardUtil.showSoftKeyboard(activity, searchEdit)
            }
        }
    }

    /**
     * The cast assumes every pager row in this list is a PageListData. Any other ListData type
     * would throw here.
     */
    override fun firePager(data: ListData, position: Int) {
        startNextPage(data as PageListData, position)
    }

    private fun startNextPage(pageListData: PageListData, position: Int) {
        // Only one search job may run at a time. A second tap shows a toast and leaves the pager
        // row unchanged.
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }
        startSearch(pageListData.query, pageListData.page)
        // The row is marked as loading only after the search is launched, and
        // notifyPagerItemChanged redraws just that position.
        pageListData.pagerLoading = true
        notifyPagerItemChanged(position)

    }

    private fun startSearch(query: String, page: Int) {
        // Each call builds a new use case for a single query and page. The fragment is passed in
        // so the use case can report back to it.
        coroutineTarget.launch {
            SearchUserUseCase(this@SearchUserTimelineFragment, query, page).searchAsync()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        logger.dd("")

        val rootView = inflater.inflate(R.layout.fragment_timeline, container, false)

        // SwipeRefreshLayout
        mSwipeRefreshLayout = rootView.findViewById<View>(R.id.refresh) as SwipeRefreshLayout
        // The list view must be assigned before setupSwipeRefreshLayoutRecyclerView uses it
        // together with the refresh layout.
        mRecyclerViewPresenter.mRecyclerView = rootView.findViewById<View>(R.id.list) as RecyclerView
        mRecyclerViewPresenter.setupSwipeRefreshLayoutRecyclerView(mSwipeRefreshLayout!!, activity)

        // 検索エリア初期化
        prepareSearchArea(rootView)

        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)

        return rootView
    }

    override fun onRefresh() {
        logger.dd("")

        // activity と View の nullチェックを実施する
        val activity = activity
        if (activity == null) {
            MyLog.e("no activity")
            return
        }

        // The running-job check comes before the empty-text check. While a job runs, even an empty
        // box produces the toast.
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        val rootView = view ?: return

        // 検索ワードがなければ何もしない
        val searchEdit = rootView.findViewById<View>(R.id.search_edit) as EditText
        val word = searchEdit.text.toString()
        if (word.isEmpty()) {
            MyLog.d("no search text")
            // インジケータを消す
            setSwipeRefreshLayoutRefreshing(false)
            return
        }

        // リストのクリア
        viewModel.statusListOperator.clear()
        viewModel.notifyListDataChanged()

        when (paneType) {
            // Only the TW_SEARCH_USER pane starts a search. For any other pane type the list is
            // cleared and nothing is loaded.
            PaneType.TW_SEARCH_USER -> startSearch(word, 1)
            else -> {}
        }
    }

    // ----------------------------------------------------------------------------------------
    // 通信完了時に呼ばれる処理
    // ----------------------------------------------------------------------------------------

    fun reflectNewUserDataToList(searchResult: ResponseList<User>?, query: String, page: Int) {
        // Locking on the fragment instance keeps two result deliveries from editing the list at
        // the same time.
        synchronized(this@SearchUserTimelineFragment) {
            if (searchResult != null) {
                // 20件取得できていないなら次ページのPager分を追加しない

                val scrollInfo = mRecyclerViewPresenter.getScrollInfo()

                // The scroll position is read before any rows change, so it can be restored after
                // the new users are appended.
                val start = System.currentTimeMillis()

                // 最下部のスペーサーとページャを削除する
                viewModel.statusListOperator.removeLastDummySpacerAndPager()
                MyLog.dWithElapsedTime("reflectNewUserDataToList remove last pager: elapsed[{elapsed}ms]", start)

                // ユーザー一覧を追加
                val (_, insertResult) = viewModel.statusListOperator.insertUsers(searchResult, viewModel.statusListSize)

                // The users are inserted at statusListSize, which is the end of the list after the
                // old pager and spacer were removed.
                MyLog.dWithElapsedTime("reflectNewUserDataToList loaded: new[" + searchResult.size + "] size[" + viewModel.statusListSize + "][" + insertResult + "] elapsed[{elapsed}ms]", start)

                // For example, page 3 returning 20 users adds a pager for page 4. Returning 19
                // users, or a full page 50, adds no pager, so paging stops at page 50.
                if (searchResult.size == 20) {
                    if (page < 50) {
                        viewModel.mStatusList.add(PageListData(query, page + 1))
                    }
                }
                MyLog.dWithElapsedTime("reflectNewUserDataToList paging updated: elapsed[{elapsed}ms]", start)
                // The spacer is added after the pager so it stays the last row.
                viewModel.statusListOperator.addDummySpacer(mainActivityViewModel.dummySpacerRatio)
                viewModel.notifyListDataChanged()

                // 先頭の表示行（positionとtop）を復元する
                mRecyclerViewPresenter.restoreScrollPos(activity, scrollInfo)
                MyLog.dWithElapsedTime("reflectNewUserDataToList, restored scroll pos elapsed[{elapsed}ms]", start)
            } else {
                // A null result leaves the list as it is and clears the loading state of the
                // PAGE-type pager rows.
                viewModel.setAllPagerObjectsNotLoading(ListData.Type.PAGE)
            }
        }
    }
}
