/*
 * Stores the JSON of loaded statuses, messages, users and Mastodon objects in the raw_data table,
 * keyed by row type and id. It also parses stored rows back into maps the caller passes in. A save
 * replaces any row with the same key, so the newest JSON wins. Every call runs through
 * MyDatabaseUtil, and a database failure becomes false, 0 or null. createRawDataTable holds the
 * schema the other methods rely on.
 */
package com.fennoria.db_util

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase

import com.fennoria.db_api.StatusDumpInfo
import com.fennoria.db_impl.MyDatabaseUtil
import com.fennoria.domain.RowType
import com.fennoria.mst_core.MastodonObjectFactory

import jp.quasatro.util.MyLogger

import mastodon4j.api.entity.Notification
import mastodon4j.api.entity.Status

import twitter4j.DirectMessage
import twitter4j.DirectMessageList
import twitter4j.ResponseList
import twitter4j.TwitterObjectFactory
import twitter4j.User

/**
 * The raw_data table: the JSON of each loaded object, one row per row type and data id.
 */
class SQLiteRawDataStore(private val logger: MyLogger) {

    fun deleteRawJson(context: Context, rowType: RowType): Boolean {
        // Returns false only when the transaction fails; deleting no rows still returns true.
        val count = MyDatabaseUtil.transactionWithDBAccessCount(context, logger) { db ->
            db.delete("raw_data", "row_type=?", arrayOf(rowType.rawValue.toString()))
        } ?: return false
        logger.dd("deleted[$rowType][$count]")
        return true
    }

    fun countRawJson(context: Context, rowType: RowType): Int {
        // Returns 0 both when there are no rows and when the database fails.
        return MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            DatabaseUtils.queryNumEntries(db, "raw_data", "row_type=?", arrayOf(rowType.rawValue.toString())).toInt()
        } ?: 0
    }

    fun loadRawJson(context: Context, rowType: RowType, id: Long): String? {
        // Returns null when no row matches or the database fails.
        return MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            db.rawQuery(
                "SELECT json FROM raw_data WHERE row_type=? AND did=?",
                arrayOf(rowType.rawValue.toString(), id.toString())
            ).use { c ->
                if (c.moveToFirst()) c.getString(0) else null
            }
        }
    }

    /**
     * Parses the stored rows of ids into the map that matches rowType and returns how many were
     * parsed. Messages (DM and DM_EVENT) are stored as DM_EVENT rows. Rows that do not parse are
     * logged and skipped.
     */
    fun loadRawDataToMap(
        context: Context,
        rowType: RowType,
        ids: ArrayList<Long>,
        loadMap: HashMap<Long, twitter4j.Status>?,
        loadMapDm: HashMap<Long, DirectMessage>?,
        loadMapMst: HashMap<Long, Status>?,
        loadMapMstNotification: HashMap<Long, Notification>?,
    ): Int {
        // A DM request reads DM_EVENT rows, since that is where saveDMEventRawJson writes
        // messages.
        val storedRowType = if (rowType == RowType.DM) RowType.DM_EVENT else rowType
        // Any other type returns 0 before the database is opened.
        if (storedRowType !in listOf(RowType.STATUS, RowType.DM_EVENT, RowType.MST_STATUS, RowType.MST_NOTIFICATION)) {
            logger.ww("unsupported row type[$rowType]")
            return 0
        }
        // The factory is built only when a Mastodon row is parsed.
        val factory by lazy { MastodonObjectFactory(logger) }
        var count = 0
        MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            // SQLite takes a limited number of parameters per statement
            for (chunk in ids.chunked(500)) {
                val args = arrayOf(storedRowType.rawValue.toString()) + chunk.map { it.toString() }
                val sql = "SELECT did, json FROM raw_data WHERE row_type=? AND did IN (" +
                        chunk.joinToString(",") { "?" } + ")"
                db.rawQuery(sql, args).use { c ->
                    while (c.moveToNext()) {
                        val id = c.getLong(0)
                        val json = c.getString(1)
                        // A row that fails to parse is logged and the loop moves on, so one bad
                        // JSON does not stop the load.
                        try {
                            when (storedRowType) {
                                RowType.STATUS -> loadMap?.put(id, TwitterObjectFactory.createStatus(json))
                                RowType.DM_EVENT -> loadMapDm?.put(id, TwitterObjectFactory.createDirectMessage(json))
                                RowType.MST_STATUS -> loadMapMst?.put(id, factory.createStatus(json))
                                else -> loadMapMstNotification?.put(id, factory.createNotification(json))
                            }
                            count++
                        } catch (e: Exception) {
                            logger.e(e)
                        }
                    }
                }
            }
        }
        // Ids with no stored row are absent from the map and from the count. If a query fails,
        // count holds what was parsed before the failure.
        return count
    }

    /**
     * Saves each message with its JSON (same index) as DM_EVENT and each user as DM_USER. Returns
     * the number of rows saved.
     */
    fun saveDMEventRawJson(
        context: Context,
        dmList: DirectMessageList?,
        dmJsonList: ArrayList<String>,
        userList: ResponseList<User>?,
        userJsonList: ArrayList<String>
    ): Int {
        val now = System.currentTimeMillis()
        return MyDatabaseUtil.transactionWithDBAccessCount(context, logger) { db ->
            var count = 0
            // Messages and JSON are paired by index, and a message with no JSON at its index is
            // skipped. For example, 3 messages and 2 strings save 2 rows.
            dmList?.forEachIndexed { i, dm ->
                dmJsonList.getOrNull(i)?.let { insertOrReplace(db, RowType.DM_EVENT, dm.id, it, now); count++ }
            }
            // Users are paired with userJsonList in the same way and stored as DM_USER rows.
            userList?.forEachIndexed { i, user ->
                userJsonList.getOrNull(i)?.let { insertOrReplace(db, RowType.DM_USER, user.id, it, now); count++ }
            }
            // The count covers both messages and users; the result is 0 on failure.
            count
        } ?: 0
    }

    fun saveRawJson(context: Context, rowType: RowType, id: Long, json: String): Boolean {
        // The block returns Unit, so the result is true when the transaction ran and false when it
        // failed.
        return MyDatabaseUtil.transactionWithDBAccessCount(context, logger) { db ->
            insertOrReplace(db, rowType, id, json, System.currentTimeMillis())
        } != null
    }

    fun saveStatuses(context: Context, dumpInfoList: List<StatusDumpInfo>, rowType: RowType) {
        val now = System.currentTimeMillis()
        MyDatabaseUtil.transactionWithDBAccessCount(context, logger) { db ->
            dumpInfoList.forEach { insertOrReplace(db, rowType, it.statusId, it.json, now) }
        }
        // Logs the list size even when the transaction failed.
        logger.dd("saved[$rowType][${dumpInfoList.size}]")
    }

    private fun insertOrReplace(db: SQLiteDatabase, rowType: RowType, id: Long, json: String, now: Long) {
        val values = ContentValues()
        values.put("row_type", rowType.rawValue)
        values.put("did", id)
        values.put("json", json)
        values.put("updated_at", now)
        // CONFLICT_REPLACE on the (row_type, did) primary key overwrites an existing row with the
        // new JSON and updated_at.
        db.insertWithOnConflict("raw_data", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    companion object {
        fun createRawDataTable(db: SQLiteDatabase, logger: MyLogger) {
            logger.ii("CREATE TABLE raw_data")
            // IF NOT EXISTS lets this run on a database that already has the table.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS raw_data (" +
                        "row_type INTEGER NOT NULL, " +
                        "did INTEGER NOT NULL, " +
                        "json TEXT NOT NULL, " +
                        "updated_at INTEGER NOT NULL, " +
                        "PRIMARY KEY (row_type, did)" +
                        ")"
            )
        }
    }
}
