/*
 * Builds and upgrades the app's SQLite schema. create sets up a fresh database: it creates
 * account_tab_info and tab_record, lets SQLiteRawDataStore create raw_data, then runs the same
 * step helpers that migrate uses. migrate runs each step whose version range the upgrade crosses,
 * in ascending order, so going from 3 to 8 applies the steps for 4 through 8 in one call. The
 * CREATE statements use IF NOT EXISTS, but ALTER TABLE ADD COLUMN has no such guard, so each ALTER
 * step must run at most once on a given database.
 */
package com.fennoria.db_impl

import android.database.sqlite.SQLiteDatabase

import com.fennoria.db_util.SQLiteRawDataStore

import jp.quasatro.util.MyLogger

class TableCreator(private val logger: MyLogger) {

    fun migrate(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        logger.ii("oldVersion[$oldVersion], newVersion[$newVersion]")
        // Runs only when upgrading from exactly version 1. Example: old 1, new 8 enters every
        // branch below as well.
        if (oldVersion == 1 && newVersion >= 2) {
            createUserInfo(db)
        }
        // The checks are independent ifs, not else-ifs, so several steps can run in one upgrade.
        // Example: old 5, new 7 runs the event_log creation and then its elapsed_time column.
        if (oldVersion <= 3 && newVersion >= 4) {
            alterTableTabRecordAddColumnTargetUserId(db)
        }
        if (oldVersion <= 4 && newVersion >= 5) {
            createUserPinnedTweetTable(db)
        }
        if (oldVersion <= 5 && newVersion >= 6) {
            createEventLogTable(db)
        }
        if (oldVersion <= 6 && newVersion >= 7) {
            // Needs event_log to exist, which the step above guarantees when both run in the same
            // upgrade.
            alterTableEventLogAddColumnElapsedTime(db)
        }
        if (oldVersion <= 7 && newVersion >= 8) {
            alterTableAccountTabInfoAddColumnInstanceName(db)
        }
    }

    fun create(db: SQLiteDatabase) {
        // account_tab_info
        logger.ii("CREATE TABLE account_tab_info")
        // Each account has at most one row per tab_key, enforced by the unique index created next.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS account_tab_info (" +
                    "tabid INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "account_id INTEGER NOT NULL, " +
                    "tab_key TEXT NOT NULL, " +
                    "unread_did INTEGER NOT NULL, " +
                    "created_at INTEGER NOT NULL, " +
                    "updated_at INTEGER NOT NULL " +
                    ")"
        )
        logger.ii("CREATE UNIQUE INDEX account_tab_info_uk1")
        db.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS account_tab_info_uk1 " +
                    " ON account_tab_info (account_id, tab_key)"
        )

        // tab_record
        logger.ii("CREATE TABLE tab_record")
        // The unique index on (tabid, row_type, did) lets a tab hold a given data id only once per
        // row type; inserting the same triple again conflicts.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS tab_record (" +
                    "rid INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "tabid INTEGER NOT NULL, " +
                    "row_type INTEGER NOT NULL, " +
                    "did INTEGER NOT NULL, " + // data_id
                    "record_data TEXT, " +
                    "created_at INTEGER NOT NULL, " +
                    "updated_at INTEGER NOT NULL " +
                    ")"
        )
        logger.ii("CREATE UNIQUE INDEX tab_record_uk1")
        db.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS tab_record_uk1 " +
                    " ON tab_record (tabid, row_type, did)" // data_id
        )


        // raw_data
        SQLiteRawDataStore.createRawDataTable(db, logger)

        // user_info
        createUserInfo(db)

        // tab_record: target_user_id 追加
        alterTableTabRecordAddColumnTargetUserId(db)

        // user_pinned_tweet 追加
        createUserPinnedTweetTable(db)

        // event_log 追加
        createEventLogTable(db)

        // event_log: elapsed_time 追加
        alterTableEventLogAddColumnElapsedTime(db)

        // account_tab_info: instance_name 追加
        alterTableAccountTabInfoAddColumnInstanceName(db)

    }

    /**
     * SQLite rejects adding a column that already exists, so calling this on a table that already
     * has instance_name throws.
     */
    private fun alterTableAccountTabInfoAddColumnInstanceName(db: SQLiteDatabase) {
        // account_tab_info: instance_name 追加
        logger.ii("ALTER TABLE account_tab_info ADD COLUMN instance_name")
        db.execSQL("ALTER TABLE account_tab_info ADD COLUMN instance_name TEXT")
    }

    private fun alterTableEventLogAddColumnElapsedTime(db: SQLiteDatabase) {
        // event_log: elapsed_time 追加
        logger.ii("ALTER TABLE event_log ADD COLUMN elapsed_time")
        db.execSQL("ALTER TABLE event_log ADD COLUMN elapsed_time INTEGER")
    }

    private fun alterTableTabRecordAddColumnTargetUserId(db: SQLiteDatabase) {
        // tab_record: target_user_id 追加
        logger.ii("ALTER TABLE tab_record ADD COLUMN target_user_id")
        db.execSQL("ALTER TABLE tab_record ADD COLUMN target_user_id INTEGER")
    }

    /**
     * In SQLite, an INTEGER PRIMARY KEY column is an alias for the rowid, so id is assigned
     * automatically when it is omitted on insert.
     */
    private fun createEventLogTable(db: SQLiteDatabase) {
        // event_log 追加
        logger.ii("CREATE TABLE event_log")
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS event_log (" +
                    "id INTEGER PRIMARY KEY NOT NULL, " +
                    "level INTEGER NOT NULL, " +
                    "account_id INTEGER NOT NULL, " +
                    "type INTEGER NOT NULL, " +
                    "message TEXT NOT NULL, " +
                    "count INTEGER NOT NULL, " +
                    "url TEXT NOT NULL, " +
                    "created_at INTEGER NOT NULL" +
                    ")"
        )
    }

    /**
     * screen_name is the key, so each screen name holds a single pinned tweet row.
     */
    private fun createUserPinnedTweetTable(db: SQLiteDatabase) {
        // user_pinned_tweet 追加
        logger.ii("CREATE TABLE user_pinned_tweet")
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS user_pinned_tweet (" +
                    "screen_name TEXT PRIMARY KEY NOT NULL, " +
                    "user_id INTEGER NOT NULL, " +
                    "pinned_tweet_id INTEGER NOT NULL, " +
                    "closed INTEGER NOT NULL, " +
                    "created_at INTEGER NOT NULL, " +
                    "updated_at INTEGER NOT NULL" +
                    ")"
        )
    }

    /**
     * Public, unlike the other step helpers. IF NOT EXISTS on both the table and the index lets it
     * run again without error.
     */
    fun createUserInfo(db: SQLiteDatabase) {
        // user_info
        logger.ii("CREATE TABLE user_info")
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS user_info (" +
                    "user_id INTEGER PRIMARY KEY NOT NULL, " +
                    "screen_name TEXT NOT NULL, " +
                    "name TEXT NOT NULL, " +
                    "profile_url TEXT NOT NULL, " +
                    "last_mentioned_at INTEGER NOT NULL, " +
                    "created_at INTEGER NOT NULL, " +
                    "updated_at INTEGER NOT NULL)"
        )
        // The index orders rows by last_mentioned_at and then updated_at.
        logger.ii("CREATE INDEX user_info_index")
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS user_info_index " +
                    " ON user_info (last_mentioned_at, updated_at)"
        )
    }
}
