package com.fennoria.message_timeline_fragment_impl.usecase

import com.fennoria.core.NotificationData
import com.fennoria.core.util.AccountChangeDetector
import com.fennoria.db_api.model.MessageThreadTabRecord
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.RowType
import com.fennoria.domain.TabKey
import com.fennoria.message_timeline_fragment_impl.MessageThreadListFragment
import com.fennoria.pf_message_timeline_fragment_impl.reflector.MessageThreadListReflector
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import twitter4j.DirectMessage

/**
 * Loads the DM thread list (one row per other person, newest thread first) from the DB, with each
 * thread's newest message, and shows it; with nothing stored it starts the load from the server.
 */
class MessageThreadListDBLoader(val f: MessageThreadListFragment, private val mPaneInfo: PaneInfo) {
    private val logger = f.logger

    // newest message of each thread, by its id (the thread's did)
    private val mDMMap = HashMap<Long, DirectMessage>()

    fun startAsync() {
        val pageLabel = mPaneInfo.getDefaultPageTitle(f.requireContext())

        // 多重実行防止フラグをチェックして必要なら中断
        if (!f.viewModel.dbLoadState.setRunning()) {
            logger.ww("[$pageLabel] 多重実行防止のため終了")
            return
        }

        f.coroutineTarget.launch {
            val accountChangeDetector = AccountChangeDetector(f.accountProvider)

            val threadList = FragmentCoroutineUtil.dbLoading(
                f.pagerFragmentViewModel,
                { f.viewModel.dbLoadState.setNotYet() },
                {
                    withContext(Dispatchers.Default) {
                        f.pagerFragmentViewModel.delayForInitialDBLoad(f.mainActivityViewModel)
                        loadThreadList()
                    }
                }
            )

            // アカウント変更を検知している場合は再ロード指示をして終了
            if (accountChangeDetector.isAccountIdChanged()) {
                f.viewModel.dbLoadState.setNotYet()
                return@launch
            }

            if (threadList != null) {
                MessageThreadListReflector(f).reflectNewDataToList(threadList, null, mDMMap, false)
            }

            // 未読件数再カウント依頼＆表示更新
            f.mainActivityViewModel.unreadCountUpdated.call()

            f.viewModel.dbLoadState.setDone()
            logger.dd("[$pageLabel] 終了")

            // Nothing stored yet, or a new DM was noticed since: load from the server.
            val notificationData = NotificationData.of(f.tabAccountIdWIN, logger)
            if (threadList != null && (threadList.isEmpty() || notificationData.forceReloadDMAfterNextDBLoad)) {
                notificationData.forceReloadDMAfterNextDBLoad = false
                f.doReload()
            }
        }
    }

    /**
     * Null when the fragment has ended.
     */
    private fun loadThreadList(): List<MessageThreadTabRecord>? {
        val tabId = f.tabDataStore.getTabIdOrCreate(f.tabAccountIdWIN, TabKey.EVENT_DM)
        val threadList = f.messageDataStore.getMessageThreadList(tabId)
        if (f.pagerFragmentViewModel.isFragmentAlive().not()) {
            return null
        }
        f.rawDataRepository.loadRawDataToMap(RowType.DM, ArrayList(threadList.map { it.did }), null, mDMMap, null, null)
        return threadList
    }
}
