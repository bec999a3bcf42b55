/*
 * Loads a tab's saved records from the data store, capping the count by pane settings and choosing
 * the order from the pane's keep-order flag. getLimit decides the cap and loadTabRecords applies
 * it, then logs the limit and how many rows came back.
 */
package com.fennoria.timeline_repository.loader

import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.TabId
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class TabRecordLoader(private val logger: MyLogger) : KoinComponent {

    /**
     * Resolved lazily through Koin on first use, with this loader's logger passed as the
     * constructor parameter.
     */
    private val tabDataStore: TabDataStore by inject { parametersOf(logger) }

    private fun getLimit(info: PaneInfo): Int {
        if (info.param.searchTargetStatusId != -1L) {
            // 対象ステータスが指定されているペインは固定件数をロードする
            return 300
        }

        // Reached only when no target status is set: a home timeline pane uses the timeline
        // setting, and any other pane type uses the non-timeline one.
        val saveRecordCount = when (info.type) {
            PaneType.TW_HOME_TIMELINE -> TPConfig.saveRecordCountForTimeline
            else -> TPConfig.saveRecordCountWithoutTimeline
        }.value.toInt()
        return saveRecordCount
    }

    fun loadTabRecords(paneInfo: PaneInfo, tabId: TabId): ArrayList<TabRecord> {
        val limit = getLimit(paneInfo)
        val tabRecordList = if (paneInfo.isKeepOrder) {
            tabDataStore.getTabRecordListOrderByInsertedOrder(tabId, limit)
        } else {
            tabDataStore.getTabRecordListOrderByDidDesc(tabId, limit)
        }
        logger.dd("limit[$limit], keepOrder[${paneInfo.isKeepOrder}] => count[${tabRecordList.size}]")
        return tabRecordList
    }
}
