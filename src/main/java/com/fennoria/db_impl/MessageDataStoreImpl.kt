/*
 * Keeps direct messages as DM rows of a tab in tab_record and reads them back as threads, one per
 * other user. saveDMTabRecords tags each row with the other party's id, which getMessageThread
 * filters on and getMessageThreadList groups by. Rows are read through TabDataStoreImpl's COLUMNS
 * and toTabRecords, so both classes share one decoding.
 */
package com.fennoria.db_impl

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.fennoria.db_api.MessageDataStore
import com.fennoria.db_api.model.MessageThreadTabRecord
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.AccountId
import com.fennoria.domain.RowType
import com.fennoria.domain.TabId

import jp.quasatro.util.MyLogger

import twitter4j.DirectMessageList

/**
 * Messages are DM rows of the DM tab; target_user_id is the other person of each message.
 */
class MessageDataStoreImpl(
    private val context: Context,
    private val logger: MyLogger,
) : MessageDataStore {

    override fun saveDMTabRecords(tabId: TabId, messages: DirectMessageList, accountId: AccountId): Int {
        // All rows written by one call get the same created_at and updated_at.
        val now = System.currentTimeMillis()
        // Returns how many messages were newly inserted, or 0 when the transaction fails.
        return MyDatabaseUtil.transactionWithDBAccessCount(context, logger) { db ->
            messages.count { dm ->
                val values = ContentValues()
                values.put("tabid", tabId.value)
                values.put("row_type", RowType.DM.rawValue)
                values.put("did", dm.id)
                values.put("created_at", now)
                values.put("updated_at", now)
                // For account 10, a message from 10 to 20 and a message from 20 to 10 are both
                // stored with 20, so both directions land in one thread.
                values.put("target_user_id", if (dm.senderId == accountId.value) dm.recipientId else dm.senderId)
                // a message already stored in the tab is skipped (-1)
                db.insertWithOnConflict("tab_record", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1L
            }
        } ?: 0
    }

    override fun getMessageThread(tabId: TabId, userId: Long, fromBottom: Boolean): List<TabRecord> {
        // With fromBottom the rows are sorted by did ascending, otherwise descending. An empty
        // list comes back on failure.
        return MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            db.query(
                "tab_record", TabDataStoreImpl.COLUMNS, "tabid=? AND row_type=? AND target_user_id=?",
                arrayOf(tabId.value.toString(), RowType.DM.rawValue.toString(), userId.toString()),
                null, null, if (fromBottom) "did ASC" else "did DESC"
            ).use { TabDataStoreImpl.toTabRecords(it) }
        } ?: emptyList()
    }

    override fun getMessageThreadList(tabId: TabId): List<MessageThreadTabRecord> {
        // Returns one row per other user, holding the highest did as last_did, the user id and the
        // message count, with the newest thread first. Rows without a target user are left out.
        return MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            db.rawQuery(
                "SELECT MAX(did) AS last_did, target_user_id, COUNT(*) FROM tab_record" +
                        " WHERE tabid=? AND row_type=? AND target_user_id IS NOT NULL" +
                        " GROUP BY target_user_id ORDER BY last_did DESC",
                arrayOf(tabId.value.toString(), RowType.DM.rawValue.toString())
            ).use { c ->
                val list = ArrayList<MessageThreadTabRecord>(c.count)
                while (c.moveToNext()) {
                    // Indexes follow the SELECT order: last_did, target_user_id, then the count.
                    list.add(MessageThreadTabRecord(c.getLong(0), c.getLong(1), c.getInt(2)))
                }
                list
            }
        } ?: emptyList()
    }
}
