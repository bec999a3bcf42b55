package com.fennoria.db_realm.convert

import android.app.Activity

import com.fennoria.db_api.DBConfig
import com.fennoria.db_api.RawDataStoreType
import com.fennoria.db_realm.RealmRawDataStoreImpl

import jp.quasatro.util.MyLogger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Switches the raw-data store. The rows stay in SQLite, which RawDataRepositoryImpl reads whatever
 * the choice; the realm file, whose rows cannot be read here, is dropped when going back to SQLite.
 */
class RawDataStoreTypeConverterPresenter(
    private val activity: Activity,
    private val logger: MyLogger,
) {
    /**
     * Returns the result message, e.g. "SQLite -> Realm".
     */
    suspend fun doConvertAsync(to: RawDataStoreType): String {
        return withContext(Dispatchers.IO) {
            val from = DBConfig.getRawDataStoreType()
            logger.ii("[$from] -> [$to]")
            if (from != to) {
                if (to == RawDataStoreType.SQLite) {
                    RealmRawDataStoreImpl(logger).deleteRealmFile(activity)
                }
                DBConfig.setRawDataStoreType(to)
            }
            "$from -> $to"
        }
    }
}
