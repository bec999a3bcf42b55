package com.fennoria.shared_core.repository

import com.fennoria.domain.AccountId
import jp.quasatro.util.MyLog

/**
 * A set of ids kept in memory and saved as comma-separated text in the account's cache file
 * named filename.
 */
class LongIdsDataStore(private val filename: String) {
    private val ids = HashSet<Long>()

    val size: Int
        get() = ids.size

    fun clear() = ids.clear()

    fun add(id: Long) {
        ids.add(id)
    }

    fun remove(id: Long) {
        ids.remove(id)
    }

    fun contains(id: Long): Boolean = ids.contains(id)

    /**
     * Replaces the ids with the cached ones. False when force (the cache is to be skipped), or the
     * file is missing, expired or broken; the ids are then left as they were.
     */
    fun loadFromLocalCacheFile(accountId: AccountId, force: Boolean): Boolean {
        if (force) return false
        val text = AccountCacheFileDataStore(accountId).loadAsString(filename) ?: return false
        val loaded = try {
            text.split(',').filter { it.isNotEmpty() }.map { it.toLong() }
        } catch (e: NumberFormatException) {
            MyLog.e(e)
            return false
        }
        ids.clear()
        ids.addAll(loaded)
        MyLog.dd("loaded[$filename] ${ids.size}")
        return true
    }

    fun saveToLocalCacheFile(accountId: AccountId): Boolean {
        AccountCacheFileDataStore(accountId).saveAsString(filename, ids.joinToString(","))
        return true
    }
}
