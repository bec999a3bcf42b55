package com.fennoria.core

import androidx.collection.LruCache

object AppCache {
    /**
     * Ids of statuses found muted, so the rows skip them without checking again.
     */
    val sMuteStatusIdCache = LruCache<Long, Boolean>(1000)
}
