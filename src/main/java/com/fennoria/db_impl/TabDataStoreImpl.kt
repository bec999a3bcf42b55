/*
 * Maps each account and tab key to a tab id in account_tab_info, and keeps each tab's rows in
 * tab_record: status ids, DM rows and a DM pager row. findTabId has two forms. One joins a
 * caller's open transaction; the other opens its own read. Writes run in MyDatabaseUtil
 * transactions and reads on its readable database. On a database failure the methods return 0, -1,
 * an empty list or null instead of throwing. COLUMNS and toTabRecords are shared with
 * MessageDataStoreImpl.
 */
package com.fennoria.db_impl

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase

import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.listdata.DMPagingListData
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Deck
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.RowType
import com.fennoria.domain.TabId
import com.fennoria.domain.TabKey

import jp.quasatro.util.MyLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TabDataStoreImpl(
    private val context: Context,
    private val logger: MyLogger,
) : TabDataStore {

    /**
     * Null when the account has no tab with this key.
     */
    private fun findTabId(db: SQLiteDatabase, accountIdWIN: AccountIdWIN, tabKey: TabKey): TabId? {
        // Uses the db it is given, so getTabIdOrCreate can look up and insert within one
        // transaction. Only the first matching row is read.
        return db.rawQuery(
            "SELECT tabid FROM account_tab_info WHERE account_id=? AND tab_key=?",
            arrayOf(accountIdWIN.accountId.value.toString(), tabKey.value)
        ).use { c ->
            if (c.moveToFirst()) TabId(c.getLong(0)) else null
        }
    }

    private fun findTabId(accountIdWIN: AccountIdWIN, tabKey: TabKey): TabId? {
        // Opens its own read, for callers that are not inside a transaction.
        return MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            findTabId(db, accountIdWIN, tabKey)
        }
    }

    /**
     * TabId(-1), which has no records, when the database fails.
     */
    override fun getTabIdOrCreate(accountIdWIN: AccountIdWIN, tabKey: TabKey): TabId {
        // The lookup and the insert share one transaction. An existing tab is returned as is, and
        // only a missing one is created.
        return MyDatabaseUtil.transactionWithDBAccessCount(context, logger) { db ->
            findTabId(db, accountIdWIN, tabKey) ?: run {
                val now = System.currentTimeMillis()
                val values = ContentValues()
                values.put("account_id", accountIdWIN.accountId.value)
                values.put("tab_key", tabKey.value)
                values.put("unread_did", 0L)
                values.put("created_at", now)
                values.put("updated_at", now)
                values.put("instance_name", accountIdWIN.instanceName.rawValue)
                // The row id returned by insertOrThrow becomes the new TabId.
                val tabId = TabId(db.insertOrThrow("account_tab_info", null, values))
                logger.dd("created [$accountIdWIN][$tabKey] => [$tabId]")
                tabId
            }
        } ?: TabId(-1L)
    }

    override fun deleteStatusRecord(accountIdWIN: AccountIdWIN, tabKey: TabKey, statusId: Long, rowType: RowType): Int {
        // With no tab for the key there is nothing to delete, so 0 is returned without writing.
        val tabId = findTabId(accountIdWIN, tabKey) ?: return 0
        return deleteStatusRecord(tabId, statusId, rowType)
    }

    override fun deleteStatusRecord(tabId: TabId, statusId: Long, rowType: RowType): Int {
        // Returns the number of tab_record rows removed, or 0 on failure.
        return delete("tabid=? AND row_type=? AND did=?", tabId.value, rowType.rawValue, statusId)
    }

    override fun deleteTabRecord(recordId: Long) {
        // Deletes by rid alone, whatever tab the record belongs to.
        delete("rid=?", recordId)
    }

    override fun saveStatusRecords(tabId: TabId, statusIds: List<Long>, rowType: RowType): Int {
        val now = System.currentTimeMillis()
        // Returns how many ids were newly inserted; rows ignored on conflict are not counted. For
        // example, 5 ids with 2 ignored give 3.
        return MyDatabaseUtil.transactionWithDBAccessCount(context, logger) { db ->
            statusIds.count { statusId ->
                val values = ContentValues()
                values.put("tabid", tabId.value)
                values.put("row_type", rowType.rawValue)
                values.put("did", statusId)
                values.put("created_at", now)
                values.put("updated_at", now)
                db.insertWithOnConflict("tab_record", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1L
            }
        } ?: 0
    }

    override fun deleteTabRecordsAsync(scope: CoroutineScope, vararg recordIds: Long) {
        // Launches on the IO dispatcher in the given scope and returns at once. The ids are
        // deleted in order, each in its own transaction.
        scope.launch(Dispatchers.IO) {
            recordIds.forEach { deleteTabRecord(it) }
        }
    }

    override fun deleteDMRecord(accountIdWIN: AccountIdWIN, dmId: Long) {
        // DMs live in the account's EVENT_DM tab, so the tab is found by that key and only the DM
        // row with this did is deleted.
        deleteStatusRecord(accountIdWIN, TabKey.EVENT_DM, dmId, RowType.DM)
    }

    override fun getNotLoadedRecordCount(currentTabId: TabId, lastDisplayedTweetId: Long): Int {
        // Counts every row of the tab with a did below lastDisplayedTweetId, whatever its row
        // type. For example, dids 90, 95 and 120 with a border of 100 give 2. The result is 0 on
        // failure.
        return MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            DatabaseUtils.queryNumEntries(
                db, "tab_record", "tabid=? AND did<?",
                arrayOf(currentTabId.value.toString(), lastDisplayedTweetId.toString())
            ).toInt()
        } ?: 0
    }

    override fun getTabRecordListOrderByInsertedOrder(tabId: TabId, limit: Int): ArrayList<TabRecord> {
        // Sorted by rid ascending, with limit capping the row count.
        return query("tabid=?", arrayOf(tabId.value.toString()), "rid ASC", limit)
    }

    override fun getTabRecordListOrderByDidDesc(tabId: TabId, limit: Int): ArrayList<TabRecord> {
        return query("tabid=?", arrayOf(tabId.value.toString()), "did DESC", limit)
    }

    override fun getLastDMId(tabId: TabId): Long {
        // MIN(did) is the smallest DM id in the tab. An aggregate over no rows still returns one
        // row holding NULL, so the null check turns an empty tab into -1. A failure also gives -1.
        return MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            db.rawQuery(
                "SELECT MIN(did) FROM tab_record WHERE tabid=? AND row_type=?",
                arrayOf(tabId.value.toString(), RowType.DM.rawValue.toString())
            ).use { c ->
                if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else null
            }
        } ?: -1L
    }

    override fun saveDMPager(tabId: TabId, did: Long, data: DMPagingListData): TabRecord? {
        return MyDatabaseUtil.transactionWithDBAccessCount(context, logger) { db ->
            db.delete("tab_record", "tabid=? AND row_type=?", arrayOf(tabId.value.toString(), RowType.DM_PAGER.rawValue.toString()))
            val now = System.currentTimeMillis()
            val values = ContentValues()
            values.put("tabid", tabId.value)
            values.put("row_type", RowType.DM_PAGER.rawValue)
            values.put("did", did)
            values.put("record_data", data.recordData)
            values.put("created_at", now)
            values.put("updated_at", now)
            val rid = db.insertOrThrow("tab_record", null, values)
            // The record is built from the inserted values rather than read back, and targetUserId
            // is null. The whole result is null when the transaction fails.
            TabRecord(rid, tabId, RowType.DM_PAGER, did, data.recordData, null)
        }
    }

    override fun getDMPagerTabRecord(tabId: TabId): List<TabRecord> {
        return query(
            "tabid=? AND row_type=?", arrayOf(tabId.value.toString(), RowType.DM_PAGER.rawValue.toString()),
            "did DESC", null
        )
    }

    override fun deckToTabIdMap(accountIdWIN: AccountIdWIN, deck: Deck): Map<PaneInfo, Long> {
        val map = HashMap<PaneInfo, Long>()
        for (paneInfo in deck.value) {
            // A pane without a tab key has no tab and is skipped.
            val tabKey = paneInfo.tabKey ?: continue
            // a pane with its own account keeps its records under that account
            val paneAccountIdWIN = if (paneInfo.accountIdWIN.isDefaultAccountId()) accountIdWIN else paneInfo.accountIdWIN
            // findTabId does not create tabs, so a pane whose tab does not exist yet gets no
            // entry. Each pane opens its own read.
            findTabId(paneAccountIdWIN, tabKey)?.let { map[paneInfo] = it.value }
        }
        return map
    }

    override fun deleteUnusedOldTabRecords(usedTabIds: Collection<Long>, tabIdToTitle: Map<Long, String>) {
        val start = System.currentTimeMillis()
        usedTabIds.forEach { logger.dd("keep [$it][${tabIdToTitle[it]}]") }
        // One placeholder is built per kept id: ids 3 and 5 give "tabid NOT IN (?,?)" with args
        // "3" and "5".
        val args = usedTabIds.map { it.toString() }.toTypedArray()
        val count = MyDatabaseUtil.transactionWithDBAccessCount(context, logger) { db ->
            db.delete("tab_record", "tabid NOT IN (" + usedTabIds.joinToString(",") { "?" } + ")", args)
        }
        // The logged count is null when the transaction fails.
        logger.ddWithElapsedTime("deleted[$count] elapsed[{elapsed}ms]", start)
    }

    override fun deleteAccount(accountId: AccountId) {
        val args = arrayOf(accountId.value.toString())
        MyDatabaseUtil.transactionWithDBAccessCount(context, logger) { db ->
            val records = db.delete("tab_record", "tabid IN (SELECT tabid FROM account_tab_info WHERE account_id=?)", args)
            val tabs = db.delete("account_tab_info", "account_id=?", args)
            logger.dd("deleted [$accountId] tabs[$tabs], records[$records]")
        }
    }

    private fun delete(whereClause: String, vararg args: Any): Int {
        // Every argument goes through toString, so Long and Int values bind as text. The result is
        // 0 on failure.
        return MyDatabaseUtil.transactionWithDBAccessCount(context, logger) { db ->
            db.delete("tab_record", whereClause, args.map { it.toString() }.toTypedArray())
        } ?: 0
    }

    private fun query(selection: String, args: Array<String>, orderBy: String, limit: Int?): ArrayList<TabRecord> {
        return MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            db.query("tab_record", COLUMNS, selection, args, null, null, orderBy, limit?.toString()).use { toTabRecords(it) }
        } ?: ArrayList()
    }

    companion object {
        /**
         * toTabRecords reads the columns by their position in this array, so the two must change
         * together.
         */
        internal val COLUMNS = arrayOf("rid", "tabid", "row_type", "did", "record_data", "target_user_id")

        /**
         * Reads the rows of a query on COLUMNS.
         */
        internal fun toTabRecords(c: Cursor): ArrayList<TabRecord> {
            // Reads from the cursor's current position and leaves the cursor open, so callers wrap
            // it in use. A fresh cursor yields all of its rows.
            val list = ArrayList<TabRecord>(c.count)
            while (c.moveToNext()) {
                list.add(
                    TabRecord(
                        rid = c.getLong(0),
                        tabId = TabId(c.getLong(1)),
                        rowType = RowType.fromInt(c.getInt(2)),
                        did = c.getLong(3),
                        recordData = if (c.isNull(4)) null else c.getString(4),
                        targetUserId = if (c.isNull(5)) null else c.getLong(5),
                    )
                )
            }
            return list
        }
    }
}
