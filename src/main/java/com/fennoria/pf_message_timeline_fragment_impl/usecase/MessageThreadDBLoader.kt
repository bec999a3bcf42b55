/*
 * Loads one direct-message thread from the local database and shows it in the fragment's list.
 * startAsync claims the fragment's dbLoadState flag, waits, then calls getTabRecords on a
 * background dispatcher through FragmentCoroutineUtil.dbLoading. getTabRecords fetches the
 * thread's tab records and puts the raw DM data for the leading records into mDMMap. The main flow
 * then rebuilds the status list from both, scrolls, and sets the state to done, or back to NotYet
 * when the run is cancelled or the account changes.
 */
package com.fennoria.pf_message_timeline_fragment_impl.usecase

import android.annotation.SuppressLint
import com.fennoria.core.util.AccountChangeDetector
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.RowType
import com.fennoria.domain.TabKey
import com.fennoria.message_timeline_fragment_impl.MessageThreadFragment
import com.fennoria.pf_timeline_fragment_impl.util.DBLoaderUtil
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.PerfLogManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import twitter4j.DirectMessage
import java.util.HashMap

class MessageThreadDBLoader(val f: MessageThreadFragment, private val mPaneInfo: PaneInfo) {
    val logger = f.logger

    /**
     * Raw DM objects keyed by Long id; getTabRecords fills it on the background dispatcher and
     * appendDmThread reads it afterwards. It is kept across runs.
     */
    @SuppressLint("UseSparseArrays")
    private val mDMMap = HashMap<Long, DirectMessage>()

    fun startAsync() {
        val pageLabel = mPaneInfo.getDefaultPageTitle(f.requireContext())
        logger.dd("[$pageLabel] preparing..., job: ${f.jobStatus}")

        // 多重実行防止フラグをチェックして必要なら中断
        if (!f.viewModel.dbLoadState.setRunning()) {
            logger.ww("[$pageLabel] 多重実行防止のため終了")
            return
        }

        // 初回DBロード
        f.coroutineTarget.launch {
            // Created before the delay and the load so that an account switch at any point during
            // them is seen by isAccountIdChanged() below.
            val accountChangeDetector = AccountChangeDetector(f.accountProvider) // 変更検知オブジェクト

            logger.dd("[$pageLabel] delaying...")
            delay(300L)
            logger.dd("[$pageLabel] start")

            val tabRecordList = FragmentCoroutineUtil.dbLoading(
                f.pagerFragmentViewModel,
                {
                    // Cancel callback: moving back to NotYet lets a later startAsync pass
                    // setRunning() again; otherwise the state would stay running and block every
                    // reload.
                    logger.dd("キャンセルされたので再実行用に NotYet に戻しておく")
                    f.viewModel.dbLoadState.setNotYet()
                },
                {
                    // The query and raw-data load run off the main thread; the list they return
                    // comes back into this launch's context for the UI steps.
                    withContext(Dispatchers.Default) {
                        val perfLog = PerfLogManager.sInstance
                            .addLogItem("${this.javaClass.simpleName}:$pageLabel", "I")
                        try {
                            logger.dd("[$pageLabel] start")

                            f.pagerFragmentViewModel.delayForInitialDBLoad(f.mainActivityViewModel) // init時読み込みの遅延処理

                            perfLog?.addEvent("D")

                            getTabRecords(pageLabel, f) // DBロード
                        } finally {
                            perfLog?.finish()
                        }
                    }
                }
            )

            //
            // ここまで : コルーチンで背景DBロード
            // ここから : メインスレッドで表示更新
            //
            val elapsedSec = f.pagerFragmentViewModel.elapsedSecSinceLastLoaded
            // A null result means getTabRecords found the fragment finished, or the load was
            // cancelled.
            if (tabRecordList != null) {
                logger.dd("[$pageLabel] elapsed[${elapsedSec}sec]")
            }

            // アカウント変更を検知している場合は再ロード指示をして終了
            if (accountChangeDetector.isAccountIdChanged()) {
                logger.dd("[$pageLabel] 再実行用にステータスを戻す dbLoadState[${f.viewModel.dbLoadState}]")
                // Going back to NotYet rather than Done lets the next startAsync load for the new
                // account. Returning here also skips the unread-count request.
                f.viewModel.dbLoadState.setNotYet()
                return@launch
            }

            // 取得結果のステータスを設定
            if (tabRecordList != null && tabRecordList.isNotEmpty()) {
                // TabRecordからDMに変換してリストに追加
                val t1 = System.currentTimeMillis()
                // Clearing first keeps a repeated load from appending the same thread twice.
                f.viewModel.statusListOperator.clear()
                f.viewModel.statusListOperator.appendDmThread(tabRecordList, mDMMap)
                logger.ddWithElapsedTime("[$pageLabel] TwitterObjectFactory: {elapsed}ms [${tabRecordList.size}objects]", t1)

                f.viewModel.statusListOperator.addDummySpacer(2.0)

                // 画面更新
                f.viewModel.notifyListDataChanged()

                // 画面が存在する場合は後処理
                if (f.mSwipeRefreshLayout != null) {
                    // Adapterが反映されてから再描画されるまで少し待ってから、末尾または先頭に移動
                    f.coroutineTarget.launch {
                        // The short wait lets the adapter bind before scrolling. For example, with
                        // 30 rows and bottom-first display, the list scrolls to index 29.
                        delay(10)
                        if (TPConfig.showNewMessageFromBottom.value) {
                            f.mRecyclerViewPresenter.scrollToPositionWithOffset(f.viewModel.mStatusList.size - 1, 0)
                        } else {
                            f.mRecyclerViewPresenter.scrollToPositionWithOffset(0, 0)
                        }
                    }
                }
            } else {
                logger.ww("[$pageLabel] done : DBがない")
            }

            // 未読件数再カウント依頼＆表示更新
            f.mainActivityViewModel.unreadCountUpdated.call()

            // ステータス更新
            f.viewModel.dbLoadState.setDone()
            logger.dd("[$pageLabel] 終了")
        }
    }

    /**
     * DBロード
     */
    fun getTabRecords(s: String, fragment: MessageThreadFragment): List<TabRecord>? {
        val t1 = System.currentTimeMillis()

        // タブ情報ロード
        val tabId = fragment.tabDataStore.getTabIdOrCreate(fragment.tabAccountIdWIN, TabKey.EVENT_DM)
        val otherUserId = mPaneInfo.param.userId
        logger.dd("load request, userId[$otherUserId]")
        // The same showNewMessageFromBottom setting later chooses the scroll target, so the record
        // order and the scroll direction match.
        val tabRecordList = fragment.messageDataStore.getMessageThread(tabId, otherUserId, TPConfig.showNewMessageFromBottom.value)
        logger.ddWithElapsedTime("[$s] loaded tab records, elapsed[{elapsed}ms]", t1)

        // The fragment may have ended during the query. Returning null here skips the raw-data
        // load.
        if (fragment.pagerFragmentViewModel.isFragmentAlive().not()) {
            logger.dd("[$s] Fragment終了済みのためキャンセル")
            return null
        }

        // Only the DIDs picked from the leading records get raw DM data loaded into mDMMap. An
        // empty pick skips the repository call.
        val requestDidList = DBLoaderUtil.getDidOfFirstNItem(tabRecordList, 0, 20)
        if (requestDidList.isNotEmpty()) {
            val loadRawDataToMap = fragment.rawDataRepository.loadRawDataToMap(RowType.DM, requestDidList, null, mDMMap, null, null)
            logger.ddWithElapsedTime("[$s] loaded raw data[${mPaneInfo.tabKey}] [${loadRawDataToMap}items] elapsed[{elapsed}ms]", t1)
        }

        // Checked again because the raw-data load can also outlast the fragment.
        if (fragment.pagerFragmentViewModel.isFragmentAlive().not()) {
            logger.dd("[$s] Fragment終了済みのためキャンセル")
            return null
        }

        logger.ddWithElapsedTime("[$s] loaded [${mPaneInfo.tabKey}] [${tabRecordList.size}items] elapsed[{elapsed}ms]", t1)
        return tabRecordList
    }
}
