package com.fennoria.shared_core.repository

import com.fennoria.common.Pref
import com.fennoria.domain.AccountId
import java.io.File
import jp.quasatro.util.IOUtil
import jp.quasatro.util.MyContext
import jp.quasatro.util.MyLog
import jp.quasatro.util.StorageUtil

/**
 * JSON cache files of one account in the app's cache directory. Each name is stored as
 * "<account id>_<name>", so accounts never share a file. A file older than expireSec (48 hours by
 * default) reads as missing.
 */
class AccountCacheFileDataStore(
    private val accountId: AccountId,
    private val expireSec: Long = Pref.ACCOUNT_CACHE_FILE_LIMIT_SEC
) {
    private var filename: String? = null

    /**
     * A store of the one file name, for the calls without a name.
     */
    constructor(accountId: AccountId, filename: String) : this(accountId) {
        this.filename = filename
    }

    /**
     * The stored file name of the single-file form; throws for a store made without a name.
     */
    val cacheFilename: String
        get() = toCacheFilename(filename!!)

    private fun toCacheFilename(name: String): String = "${accountId.value}_$name"

    private fun fileOf(name: String): File =
        File(StorageUtil.getInternalStorageAppCacheDirectoryAsFile(MyContext.context), toCacheFilename(name))

    fun loadAsString(name: String): String? {
        val file = fileOf(name)
        if (!file.exists()) return null
        if (IOUtil.isExpiredFile(file, expireSec)) {
            MyLog.dd("expired[${file.name}]")
            return null
        }
        return IOUtil.loadInternalStorageCacheFileToString(toCacheFilename(name), MyContext.context)
    }

    fun loadAsString(): String? = loadAsString(filename!!)

    fun saveAsString(name: String, text: String) {
        IOUtil.dumpFileToInternalStorageCache(toCacheFilename(name), text, MyContext.context)
    }

    fun saveAsString(text: String) = saveAsString(filename!!, text)

    fun delete(name: String) {
        fileOf(name).delete()
    }

    /**
     * Null when the file does not exist.
     */
    fun getLastModified(name: String): Long? {
        val file = fileOf(name)
        return if (file.exists()) file.lastModified() else null
    }

    /**
     * True also when the file does not exist.
     */
    fun isExpired(): Boolean = IOUtil.isExpiredFile(fileOf(filename!!), expireSec)
}
