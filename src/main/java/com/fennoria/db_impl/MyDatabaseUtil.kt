package com.fennoria.db_impl

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseLockedException
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

import com.fennoria.domain.Stats

import jp.quasatro.util.MyLogger

/**
 * The app's database: one open helper for the process, with the schema of TableCreator.
 */
object MyDatabaseUtil {
    private const val DB_NAME = "data.db"
    private const val DB_VERSION = 8
    private const val RETRY_COUNT = 3

    private class Helper(context: Context, private val logger: MyLogger) :
        SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

        override fun onCreate(db: SQLiteDatabase) {
            TableCreator(logger).create(db)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            TableCreator(logger).migrate(db, oldVersion, newVersion)
        }
    }

    private var helper: Helper? = null

    @Synchronized
    private fun getHelper(context: Context, logger: MyLogger): Helper {
        return helper ?: Helper(context.applicationContext, logger).also { helper = it }
    }

    /**
     * Retries while another connection holds the lock; null when the database cannot be opened.
     */
    fun getWritableDatabaseWithRetry(context: Context, logger: MyLogger): SQLiteDatabase? {
        for (i in 1..RETRY_COUNT) {
            try {
                return getHelper(context, logger).writableDatabase
            } catch (e: SQLiteDatabaseLockedException) {
                logger.ww("locked, retry[$i]", e)
                Thread.sleep(100L * i)
            } catch (e: SQLiteException) {
                logger.ee(e)
                return null
            }
        }
        return null
    }

    /**
     * Runs block on the database, counted as one DB access. Null when the database cannot be
     * opened or the block fails with an SQL error (which is logged).
     */
    fun <T> executeWithReadableDatabase(context: Context, logger: MyLogger, block: (SQLiteDatabase) -> T): T? {
        return Stats.useDBAccessNoSuspend {
            try {
                block(getHelper(context, logger).readableDatabase)
            } catch (e: SQLiteException) {
                logger.ee(e)
                null
            }
        }
    }

    /**
     * Runs block in one transaction, counted as one DB access; an exception rolls it back. Null
     * when the database cannot be opened or the block fails with an SQL error (which is logged).
     */
    fun <T> transactionWithDBAccessCount(context: Context, logger: MyLogger, block: (SQLiteDatabase) -> T): T? {
        val db = getWritableDatabaseWithRetry(context, logger) ?: return null
        return Stats.useDBAccessNoSuspend {
            try {
                db.beginTransaction()
                try {
                    block(db).also { db.setTransactionSuccessful() }
                } finally {
                    db.endTransaction()
                }
            } catch (e: SQLiteException) {
                logger.ee(e)
                null
            }
        }
    }
}
