package com.fennoria.db_realm

import android.content.Context

import com.fennoria.domain.RowType

import io.realm.Realm

import java.io.File

import jp.quasatro.util.MyLogger

/**
 * The Realm raw-data store. Realm runs only on devices here, so this store reads no rows: it
 * reports and deletes the realm file.
 */
class RealmRawDataStoreImpl(private val logger: MyLogger) {

    /**
     * The size of the default realm file in KB, e.g. "120KB"; "-" before Realm is initialized.
     */
    fun getFileSize(): String {
        val path = Realm.getDefaultConfiguration()?.path ?: return "-"
        return "${File(path).length() / 1024}KB"
    }

    fun deleteRealmFile(context: Context) {
        Realm.init(context)
        val configuration = Realm.getDefaultConfiguration() ?: return
        val deleted = Realm.deleteRealm(configuration)
        logger.ii("deleted[$deleted] ${configuration.path}")
    }

    /**
     * Null: the rows of a realm file cannot be read here.
     */
    fun countRawJson(context: Context, rowType: RowType): Int? {
        logger.dd("[$rowType] realm rows are not readable here")
        return null
    }
}
