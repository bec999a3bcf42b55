package com.fennoria.domain

object AutoCacheDelete {
    /**
     * Names in the app cache directory that the automatic cleanup may delete once they are old
     * enough. Only files this app writes there are listed: the copy left by the preference export
     * (export.xml).
     */
    val AUTO_CACHE_DELETE_FILE_PREFIXES = arrayOf("export")
}
