package com.fennoria.main_usecase_api

/**
 * Deletes the app's cache files older than the interval it was made with; each returns the count
 * deleted.
 */
interface CacheFileDeleteDelegate {
    fun deleteInternalCacheFiles(): Int
    fun deleteInternalStorageAppCacheFiles(): Int
    fun deleteInternalStorageAppImageCacheFiles(): Int
}
