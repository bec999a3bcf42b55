/*
 * Deletes old rows from the tab_record and user_pinned_tweet tables. Each method runs its delete
 * in one MyDatabaseUtil transaction and logs the deleted-row count, which is null when the
 * database could not be opened or the SQL failed.
 */
package com.fennoria.db_impl

import android.content.Context

import com.fennoria.db_api.DatabaseRepository
import com.fennoria.domain.ScreenName
import com.fennoria.domain.TabId

import jp.quasatro.util.MyLogger

class DatabaseRepositoryImpl(
    private val context: Context,
    private val logger: MyLogger,
) : DatabaseRepository {

    override fun deleteOldTabRecords(tabId: TabId, lastId: Long) {
        val count = MyDatabaseUtil.transactionWithDBAccessCount(context, logger) { db ->
            if (lastId == -1L) {
                // A lastId of -1 means no border, so every record of the tab is deleted.
                db.delete("tab_record", "tabid=?", arrayOf(tabId.value.toString()))
            } else {
                // Only records with a did below lastId go: with lastId 500, records with did 500
                // and above stay.
                db.delete("tab_record", "tabid=? AND did<?", arrayOf(tabId.value.toString(), lastId.toString()))
            }
        }
        logger.dd("deleted [$tabId] lastId[$lastId] => [$count]")
    }

    override fun deleteOldUserPinnedTweetRecords(screenName: ScreenName?, recentCountToKeep: Int?) {
        val count = MyDatabaseUtil.transactionWithDBAccessCount(context, logger) { db ->
            if (screenName != null) {
                db.delete("user_pinned_tweet", "screen_name=?", arrayOf(screenName.rawValue))
            } else {
                // Without a screen name, a row is deleted unless its screen name is among the
                // newest recentCountToKeep rows by updated_at. A null count falls back to 100. The
                // LIMIT counts rows, not distinct names.
                db.delete(
                    "user_pinned_tweet",
                    "screen_name NOT IN (SELECT screen_name FROM user_pinned_tweet ORDER BY updated_at DESC LIMIT ?)",
                    arrayOf((recentCountToKeep ?: DEFAULT_RECENT_COUNT_TO_KEEP).toString())
                )
            }
        }
        logger.dd("deleted [$screenName] => [$count]")
    }

    companion object {
        private const val DEFAULT_RECENT_COUNT_TO_KEEP = 100
    }
}
