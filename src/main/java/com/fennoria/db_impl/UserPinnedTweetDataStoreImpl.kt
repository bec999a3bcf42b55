/*
 * Stores one pinned-tweet record per screen name in the SQLite table user_pinned_tweet behind the
 * UserPinnedTweetDataStore interface. load maps the first matching row to UserPinnedTweet, or
 * returns null when there is none. save runs insertOrReplace inside
 * MyDatabaseUtil.transactionWithDBAccessCount. insertOrReplace first reads the stored created_at,
 * so replacing a row keeps its original creation time. closed is stored as 1 or 0.
 */
package com.fennoria.db_impl

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException

import com.fennoria.db_api.UserPinnedTweetDataStore
import com.fennoria.domain.ScreenName
import com.fennoria.domain.UserPinnedTweet

import jp.quasatro.util.MyLogger

internal class UserPinnedTweetDataStoreImpl constructor(
    private val context: Context,
    private val logger: MyLogger
) : UserPinnedTweetDataStore {

    override fun load(screenName: ScreenName): UserPinnedTweet? {
        logger.dd("[$screenName]")
        val startTime = System.currentTimeMillis()
        // The value of the lambda, a record or null, is what executeWithReadableDatabase returns
        // here. The also block only logs it, with null-safe access.
        return MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            val cursor = db.rawQuery(
                "SELECT screen_name, user_id, pinned_tweet_id, closed, created_at, updated_at FROM user_pinned_tweet WHERE screen_name=?",
                arrayOf(screenName.rawValue)
            )
            cursor.use {
                cursor.moveToFirst()
                val count = cursor.count
                logger.ddWithElapsedTime("[{elapsed}ms] [$screenName] count[$count]", startTime)
                // Only the first row is read if several share the screen name. closed is read back
                // as true for any nonzero value.
                if (count == 0) {
                    logger.dd("no entry")
                    null
                } else {
                    //screen_name, user_id, pinned_tweet_id, closed, created_at, updated_at
                    UserPinnedTweet(
                        screenName = ScreenName(cursor.getString(0)),
                        userId = cursor.getLong(1),
                        pinnedTweetId = cursor.getLong(2),
                        closed = cursor.getLong(3) != 0L,
                        createdAt = cursor.getLong(4),
                        updatedAt = cursor.getLong(5)
                    )
                }
            }
        }.also {
            logger.ddWithElapsedTime("done [${it?.pinnedTweetId}, ${it?.closed}] [{elapsed}ms]", startTime)
        }
    }

    /**
     * Worked example: with a stored created_at of 100 and tweet.createdAt of 500, 100 is written
     * and "UPDATE" is logged. With no stored row, 500 is written and "[INSERT]" is logged. An
     * SQLiteException from the SELECT is logged and rethrown, so nothing is written. An error from
     * the INSERT is logged and swallowed.
     */
    private fun insertOrReplace(db: SQLiteDatabase, tweet: UserPinnedTweet) {
        // created_at on insert
        var createdAt: Long = tweet.createdAt
        // INSERT OR REPLACE では created_at が毎回上書きされてしまうのでいったん現在値を保持してから REPLACE する
        // すでに存在すればそのデータを、存在しなければ tweet.createdAt とする
        try {
            // 内部DBアクセス用Cursorをtryで囲う
            val c = db.rawQuery("SELECT created_at FROM user_pinned_tweet WHERE screen_name=?", arrayOf(tweet.screenName.rawValue))
            if (c.count > 0) {
                c.moveToFirst()
                // value exists
                if (!c.isNull(0)) {
                    // created_at not null
                    createdAt = c.getLong(0)
                }
            }
            c.close()
        } catch (e: SQLiteException) {
            logger.e(e)
            throw e
        }
        // The label compares values only, so an existing row whose created_at equals
        // tweet.createdAt is logged as "[INSERT]".
        logger.dd(" " + if (createdAt == tweet.createdAt) "[INSERT]" else "UPDATE")
        try {
            // closed is written as 1 or 0 to match how load converts it back to a Boolean.
            db.execSQL("INSERT OR REPLACE INTO user_pinned_tweet(screen_name, user_id, pinned_tweet_id, closed, created_at, updated_at) VALUES(?, ?, ?, ?, ?, ?)",
                arrayOf<Any>(
                    tweet.screenName.rawValue,
                    tweet.userId,
                    tweet.pinnedTweetId,
                    (if (tweet.closed) 1 else 0).toLong(),
                    createdAt,
                    tweet.updatedAt
                )
            )
        } catch (e: SQLException) {
            logger.e(e)
        }
    }

    override fun save(userPinnedTweet: UserPinnedTweet) {
        MyDatabaseUtil.transactionWithDBAccessCount(context, logger) {
            insertOrReplace(it, userPinnedTweet)
        }
    }

}
