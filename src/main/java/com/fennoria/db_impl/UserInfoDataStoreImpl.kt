/*
 * Keeps the user_info table. It saves users through UserInfoDelegate in one transaction, counts
 * the stored rows and trims the table to the most recently mentioned users.
 */
package com.fennoria.db_impl

import android.content.Context
import android.database.DatabaseUtils

import com.fennoria.db_api.UserInfoDataStore

import jp.quasatro.util.MyLogger

import twitter4j.User

class UserInfoDataStoreImpl(
    private val context: Context,
    private val logger: MyLogger,
) : UserInfoDataStore {
    private val delegate = UserInfoDelegate(logger)

    override fun saveUsers(users: List<User>): Int {
        val now = System.currentTimeMillis()
        // All users share one timestamp. The result is users.size, the number handed to the
        // delegate, not the number of rows changed; it is 0 when the transaction fails.
        return MyDatabaseUtil.transactionWithDBAccessCount(context, logger) { db ->
            users.forEach { delegate.addUserInfoForUpdate(db, it, now) }
            users.size
        } ?: 0
    }

    override fun getNotDeletedUserInfoCount(deleteSkipCount: Long): Int {
        val count = MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            DatabaseUtils.queryNumEntries(db, "user_info")
        } ?: 0L
        // Gives the rows beyond deleteSkipCount, never below 0: with a skip count of 100, 150 rows
        // give 50 and 80 rows give 0.
        return (count - deleteSkipCount).coerceAtLeast(0L).toInt()
    }

    /**
     * Keeps the keepCount users mentioned (then updated) most recently.
     */
    override fun deleteOldUserInfo(keepCount: Long) {
        // Users outside the top keepCount by last_mentioned_at, with ties broken by updated_at,
        // are deleted. The logged count is null on failure.
        val count = MyDatabaseUtil.transactionWithDBAccessCount(context, logger) { db ->
            db.delete(
                "user_info",
                "user_id NOT IN (SELECT user_id FROM user_info ORDER BY last_mentioned_at DESC, updated_at DESC LIMIT ?)",
                arrayOf(keepCount.toString())
            )
        }
        logger.dd("deleted[$count]")
    }
}
