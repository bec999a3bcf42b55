package com.fennoria.db_api

import com.fennoria.db_api.listdata.DMPagingListData
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Deck
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.RowType
import com.fennoria.domain.TabId
import com.fennoria.domain.TabKey

import kotlinx.coroutines.CoroutineScope

/**
 * The tabs of each account (account_tab_info) and the records stored in them (tab_record).
 */
interface TabDataStore {
    /**
     * The tab of the account with this key, created on first use.
     */
    fun getTabIdOrCreate(accountIdWIN: AccountIdWIN, tabKey: TabKey): TabId

    /**
     * Does nothing when the account has no such tab yet. Returns the number of deleted records.
     */
    fun deleteStatusRecord(accountIdWIN: AccountIdWIN, tabKey: TabKey, statusId: Long, rowType: RowType): Int

    fun deleteStatusRecord(tabId: TabId, statusId: Long, rowType: RowType): Int

    fun deleteTabRecord(recordId: Long)

    /**
     * Stores the statuses as records of the tab (STATUS unless another row type is given), in the
     * given order; ids already stored are kept. Returns the number of added records.
     */
    fun saveStatusRecords(tabId: TabId, statusIds: List<Long>, rowType: RowType = RowType.STATUS): Int

    fun deleteTabRecordsAsync(scope: CoroutineScope, vararg recordIds: Long)

    /**
     * Deletes the record of one message from the account's DM tab.
     */
    fun deleteDMRecord(accountIdWIN: AccountIdWIN, dmId: Long)

    /**
     * The number of records of the tab below the last displayed data id.
     */
    fun getNotLoadedRecordCount(currentTabId: TabId, lastDisplayedTweetId: Long): Int

    fun getTabRecordListOrderByInsertedOrder(tabId: TabId, limit: Int): ArrayList<TabRecord>

    fun getTabRecordListOrderByDidDesc(tabId: TabId, limit: Int): ArrayList<TabRecord>

    /**
     * The smallest (oldest) message id stored in the DM tab, -1 when there is none.
     */
    fun getLastDMId(tabId: TabId): Long

    /**
     * Stores the pager as the tab's one DM pager record, replacing an older one. Null on failure.
     */
    fun saveDMPager(tabId: TabId, did: Long, data: DMPagingListData): TabRecord?

    fun getDMPagerTabRecord(tabId: TabId): List<TabRecord>

    /**
     * The stored tab of each pane of the deck that has one.
     */
    fun deckToTabIdMap(accountIdWIN: AccountIdWIN, deck: Deck): Map<PaneInfo, Long>

    /**
     * Deletes the records of every tab not in usedTabIds; the titles only label the log.
     */
    fun deleteUnusedOldTabRecords(usedTabIds: Collection<Long>, tabIdToTitle: Map<Long, String>)

    /**
     * Deletes the account's tabs with their records.
     */
    fun deleteAccount(accountId: AccountId)
}
