/*
 * Keeps the SQLite table user_info in step with Twitter users: it deletes a row by id, writes rows
 * with INSERT OR REPLACE, updates the screen name and timestamps, fetches a user from Twitter by
 * screen name, and searches rows by text. addUserInfoForUpdate reads the stored last_mentioned_at
 * and created_at before calling addUserInfo, so replacing a row keeps them. getUserInfoList runs
 * up to four LIKE queries in a fixed order. They all fill one shared list, and each later query
 * skips user ids already collected.
 */
package com.fennoria.db_impl

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException

import com.fennoria.db_api.model.UserInfo
import com.fennoria.domain.ScreenName
import com.fennoria.domain.Stats

import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger

import twitter4j.Twitter
import twitter4j.User

internal class UserInfoDelegate(private val logger: MyLogger) {
    /**
     * Returns true only when the DELETE ran without an SQLException, and false when no writable
     * database could be obtained. result is set only inside the block handed to
     * Stats.useDBAccessNoSuspend, so it is read after that call returns.
     */
    internal fun deleteUserInfo(context: Context, userId: Long): Boolean {
        MyLog.dd("userId[$userId]")
        var result = false
        val db = MyDatabaseUtil.getWritableDatabaseWithRetry(context, logger) ?: return false
        Stats.useDBAccessNoSuspend {
            try {
                MyLog.d("DELETE [$userId]")
                db.execSQL("DELETE FROM user_info WHERE user_id=?", arrayOf<Any>(userId))
                result = true
            } catch (e: SQLException) {
                MyLog.e(e)
            }
        }
        return result
    }

    /**
     * A null db makes this a no-op. INSERT OR REPLACE rewrites every listed column of a
     * conflicting row, so callers must pass the values they want kept. A failure is logged and
     * swallowed, and the caller cannot tell.
     */
    fun addUserInfo(db: SQLiteDatabase?, user: User, lastMentionedAt: Long, createdAt: Long, updatedAt: Long) {
        if (db != null) {
            try {
                db.execSQL("INSERT OR REPLACE INTO user_info(user_id, screen_name, name, profile_url, last_mentioned_at, created_at, updated_at) VALUES(?, ?, ?, ?, ?, ?, ?)", arrayOf<Any>(user.id, user.screenName, user.name, user.biggerProfileImageURLHttps, lastMentionedAt, createdAt, updatedAt))
            } catch (e: SQLException) {
                MyLog.e(e)
            }
        }
    }

    /**
     * Worked example: a stored row with last_mentioned_at=500 and created_at=100, with now=900, is
     * written back as 500, 100, 900. A missing row is written as 0, 900, 900.
     */
    internal fun addUserInfoForUpdate(db: SQLiteDatabase, targetUser: User, now: Long) {
        var lastMentionedAt: Long = 0
        var createdAt = now

        // INSERT OR REPLACE では created_at と last_mentioned_at が毎回 0 or now になってしまう
        // のでいったん現在値を保持してから REPLACE する
        // すでに存在すればそのデータを、存在しなければ 0, now とする
        var _e: SQLiteException? = null
        try {
            db.rawQuery("SELECT last_mentioned_at, created_at FROM user_info WHERE user_id=?", arrayOf(targetUser.id.toString())).use { c ->
            if (c.count > 0) {
                c.moveToFirst()
                // value exists
                if (!c.isNull(0)) {
                    // last_mentioned_at not null
                    lastMentionedAt = c.getLong(0)
                    createdAt = c.getLong(1)
                }
            }
            }
        } catch (e: SQLiteException) {
            _e = e
        }
        // Only the missing-table error is recovered. The table is created and the insert goes
        // ahead with the defaults. Any other SQLiteException is rethrown, and nothing is written.
        if (_e != null) {
            // 検索に失敗
            val message = _e.message
            if (message != null && message.contains("no such table: user_info")) {
                // テーブルがない？
                logger.i("force re-create 'user_info' table")
                TableCreator(logger).createUserInfo(db)
            } else {
                throw _e
            }
        }
        // "[new]" depends only on createdAt equalling now, so a stored created_at that equals now
        // is also labelled new.
        MyLog.d(" saveUserInfo: [" + targetUser.name + "][" + targetUser.screenName + "][" + lastMentionedAt + "]" + if (createdAt == now) "[new]" else "")
        addUserInfo(db, targetUser, lastMentionedAt, createdAt, now)
    }

    /**
     * last_mentioned_at and updated_at both get updatedAt. A null db throws NullPointerException
     * from db!!, which escapes because only SQLException is caught.
     */
    internal fun updateUserInfo(db: SQLiteDatabase?, userId: Long, screenName: String, updatedAt: Long) {
        try {
            db!!.execSQL("UPDATE user_info SET screen_name=?, last_mentioned_at=?, updated_at=? WHERE user_id=?",
                arrayOf<Any>(screenName, updatedAt, updatedAt, userId))
        } catch (e: SQLException) {
            MyLog.e(e)
        }
    }

    private fun makeUserIdSet(list: ArrayList<UserInfo>): HashSet<Long> {
        val userIdSet = HashSet<Long>()
        for (userInfo in list) {
            userIdSet.add(userInfo.userId)
        }
        return userIdSet
    }

    /**
     * Appends one UserInfo per row to list. The column indexes rely on the SELECT column order
     * shared by all four queries in getUserInfoList. cnt counts skipped rows too, so the logged
     * count can exceed what is added.
     */
    private fun myGetUserInfoListByQuery(
        list: ArrayList<UserInfo>,
        db: SQLiteDatabase,
        query: String,
        prefix: String,
        limit: Int,
        excludeUserIdSet: HashSet<Long>?
    ) {
        val beginTime = System.currentTimeMillis()
        val c = db.rawQuery(query, arrayOf(prefix))
        c.moveToFirst()
        val cnt = c.count
        MyLog.dWithElapsedTime("MyDatabaseUtil.getUserInfoList: [{elapsed}ms] [$prefix] limit=$limit, count=$cnt", beginTime)
        list.ensureCapacity(cnt)
        for (i in 0 until cnt) {
            val userInfo = UserInfo()
            userInfo.userId = c.getLong(0)
            if (excludeUserIdSet != null && excludeUserIdSet.contains(userInfo.userId)) {
                // すでに取得済みのデータはスキップする
                // (ただし count や elapsed time には含めてるので表示会社の若干の数値ズレは許容する)
                c.moveToNext()
                continue
            }
            userInfo.screenName = ScreenName(c.getString(1))
            userInfo.name = c.getString(2)
            userInfo.profileUrl = c.getString(3)
            userInfo.lastMentionedAt = c.getLong(4)
            userInfo.createdAt = c.getLong(5)
            userInfo.updatedAt = c.getLong(6)
            list.add(userInfo)
            c.moveToNext()
        }
        c.close()
    }

    /**
     * The lookup uses screenName only; userId is just logged. A null twitter or any exception
     * thrown by the call yields null.
     */
    internal fun getUserInfoFromTwitter(twitter: Twitter?, userId: Long, screenName: String): User? {
        if (twitter == null) {
            MyLog.w("saveMentionUserInfo, getUserInfoFromTwitter: twitter is null")
            return null
        }
        MyLog.d("saveMentionUserInfo, getUserInfoFromTwitter: [$userId][$screenName]")
        var user: User? = null
        try {
            user = Stats.useNetworkConnectionNoSuspend {
                twitter.showUser(screenName)
            }
        } catch (e: Exception) {
            MyLog.e(e)
        }
        return user
    }

    /**
     * A null prefix becomes "", and LIKE '%' then matches every screen_name, so only the first
     * query runs. Each later stage runs only while list.size < limit but has its own LIMIT, so the
     * total can exceed limit. For example, with limit 10, stage one returns 4 and stage two then
     * adds up to 10 new rows, giving 14. SQLite LIKE ignores ASCII case by default.
     */
    internal fun getUserInfoList(context: Context, prefix: String?, limit: Int): ArrayList<UserInfo> {
        MyLog.d("MyDatabaseUtil.getUserInfoList")
        val beginTime = System.currentTimeMillis()
        val list = ArrayList<UserInfo>()
        MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            val prefixSafe = prefix ?: ""
            val query1 = "SELECT user_id, screen_name, name, profile_url, last_mentioned_at, created_at, updated_at" +
                " FROM user_info" +
                " WHERE screen_name LIKE ? || '%'" +
                " ORDER BY last_mentioned_at DESC, updated_at DESC" +
                " LIMIT " + limit
            myGetUserInfoListByQuery(list, db, query1, prefixSafe, limit, null)
            if (prefixSafe.isNotEmpty()) {
                // 完全前方一致到達数が limit 未満なら追加データあり？の可能性
                if (list.size < limit) {
                    // 中間一致(screen_name)
                    val query2 = "SELECT user_id, screen_name, name, profile_url, last_mentioned_at, created_at, updated_at" +
                        " FROM user_info" +
                        " WHERE screen_name LIKE '%' || ? || '%'" +
                        " ORDER BY last_mentioned_at DESC, updated_at DESC" +
                        " LIMIT " + limit
                    // The id set is rebuilt before each stage, so rows added by earlier fallback
                    // stages are also excluded.
                    val userIdSet = makeUserIdSet(list)
                    myGetUserInfoListByQuery(list, db, query2, prefixSafe, limit, userIdSet)
                }
                if (list.size < limit) {
                    // 完全前方一致(name)
                    val query3 = "SELECT user_id, screen_name, name, profile_url, last_mentioned_at, created_at, updated_at" +
                        " FROM user_info" +
                        " WHERE name LIKE ? || '%'" +
                        " ORDER BY last_mentioned_at DESC, updated_at DESC" +
                        " LIMIT " + limit
                    val userIdSet = makeUserIdSet(list)
                    myGetUserInfoListByQuery(list, db, query3, prefixSafe, limit, userIdSet)
                }
                if (list.size < limit) {
                    // 中間一致(name)
                    val query4 = "SELECT user_id, screen_name, name, profile_url, last_mentioned_at, created_at, updated_at" +
                        " FROM user_info" +
                        " WHERE name LIKE '%' || ? || '%'" +
                        " ORDER BY last_mentioned_at DESC, updated_at DESC" +
                        " LIMIT " + limit
                    val userIdSet = makeUserIdSet(list)
                    myGetUserInfoListByQuery(list, db, query4, prefixSafe, limit, userIdSet)
                }
            }
        }
        MyLog.dWithElapsedTime("MyDatabaseUtil.getUserInfoList: done [{elapsed}ms]", beginTime)
        return list
    }
}
