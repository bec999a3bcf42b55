/*
 * Implements RealmDatabaseRepository by handing each call onward: file size, deletion and row
 * counts go to a fresh RealmRawDataStoreImpl, the OOM flag lives in shared preferences, and
 * conversion and settings go to the convert package. Only the constructor's context and logger are
 * kept between calls.
 */
package com.fennoria.db_realm

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.fennoria.common.util.PrefUtil
import com.fennoria.db_api.RawDataStoreType
import com.fennoria.db_api.RealmDatabaseRepository
import com.fennoria.db_realm.convert.RawDataStoreTypeConverterPresenter
import com.fennoria.db_realm.convert.RawDataStoreTypeSettingsActivity
import com.fennoria.domain.RowType

import io.realm.Realm

import jp.quasatro.util.MyLogger

class RealmDatabaseRepositoryImpl(
    private val context: Context,
    private val logger: MyLogger,
) : RealmDatabaseRepository {
    override fun getFileSize(): String {
        // A new store object is built per call, so nothing is cached here.
        return RealmRawDataStoreImpl(logger).getFileSize()
    }

    override fun deleteRealmFile() {
        RealmRawDataStoreImpl(logger).deleteRealmFile(context)
    }

    override fun isRealmOomDetected(): Boolean {
        // Reads false until setRealmOomDetected has stored a value under this same key.
        return PrefUtil.getSharedPreferences().getBoolean("RealmOOMDetected", false)
    }

    override fun setRealmOomDetected(detected: Boolean) {
        val editor = PrefUtil.getSharedPreferences().edit()
        editor.putBoolean("RealmOOMDetected", detected)
        // apply() writes in the background; a read right after still sees the new value.
        editor.apply()
    }

    override suspend fun convertToSQLiteAsync(activity: Activity): String {
        return RawDataStoreTypeConverterPresenter(activity, logger).doConvertAsync(RawDataStoreType.SQLite)
    }

    override fun showRawDataStoreTypeSettingsActivity(context: Context) {
        context.startActivity(Intent(context, RawDataStoreTypeSettingsActivity::class.java))
    }

    override fun initRealm() {
        // Realm needs this call once before any Realm instance is opened.
        Realm.init(context)
        logger.dd("initialized")
    }

    override fun countRawJson(rowType: RowType): Int? {
        return RealmRawDataStoreImpl(logger).countRawJson(context, rowType)
    }
}
