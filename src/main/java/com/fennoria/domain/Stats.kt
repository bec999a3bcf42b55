/*
 * Keeps process-wide debug counters of open files, network connections and database accesses. Each
 * use* wrapper raises an open count before running its block, then raises the matching closed
 * count in finally, so closing is counted even when the block throws. clearClosedCount later
 * subtracts the closed counts from the open ones and zeroes them, leaving the number still in
 * progress.
 */
package com.fennoria.domain

object Stats {
    var animationDrawableCount = 0
    var animationEmojiInvalidateCount = 0

    // デバッグ出力用 - 接続数
    var sLocalAccessingFiles = 0
    private var sClosedLocalAccessingFiles = 0
    var sNetworkConnections = 0
    private var sClosedNetworkConnections = 0
    var sDBAccessingCount = 0
    private var sClosedDBAccessCount = 0

    /**
     * Example: after 3 network blocks start and 2 finish, sNetworkConnections becomes 1 and
     * sClosedNetworkConnections becomes 0.
     */
    fun clearClosedCount() {
        sLocalAccessingFiles -= sClosedLocalAccessingFiles
        sClosedLocalAccessingFiles = 0
        sNetworkConnections -= sClosedNetworkConnections
        sClosedNetworkConnections = 0
        sDBAccessingCount -= sClosedDBAccessCount
        sClosedDBAccessCount = 0
    }

    /**
     * Guards only the closed counters, while the open counters are incremented without it.
     */
    val sDebugGraphCountLock = Object()
    fun incClosedDBAccessCount() {
        synchronized(sDebugGraphCountLock) {
            sClosedDBAccessCount++
        }
    }

    /**
     * Returns whatever the block returns, and shares incClosedDBAccessCount with
     * useDBAccessNoSuspend for the closing side.
     */
    suspend fun <T> useDBAccess(block: suspend () -> T): T {
        sDBAccessingCount++
        try {
            return block()
        } finally {
            incClosedDBAccessCount()
        }
    }

    fun <T> useDBAccessNoSuspend(block: () -> T): T {
        try {
            sDBAccessingCount++
            return block()
        } finally {
            incClosedDBAccessCount()
        }
    }

    // ファイル/ネットワークの接続状態を管理する
    suspend fun <T> useLocalAccessingFiles(block: suspend () -> T): T {
        sLocalAccessingFiles++
        try {
            return block()
        } finally {
            synchronized(sDebugGraphCountLock) {
                sClosedLocalAccessingFiles++
            }
        }
    }

    fun <T> useLocalAccessingFilesNoSuspend(block: () -> T): T {
        try {
            sLocalAccessingFiles++
            return block()
        } finally {
            synchronized(sDebugGraphCountLock) {
                sClosedLocalAccessingFiles++
            }
        }
    }

    suspend fun <T> useNetworkConnection(block: suspend () -> T): T {
        sNetworkConnections++
        try {
            return block()
        } finally {
            synchronized(sDebugGraphCountLock) {
                sClosedNetworkConnections++
            }
        }
    }

    fun <T> useNetworkConnectionNoSuspend(block: () -> T): T {
        try {
            sNetworkConnections++
            return block()
        } finally {
            synchronized(sDebugGraphCountLock) {
                sClosedNetworkConnections++
            }
        }
    }

    // ==== タスク一覧管理

    val sRunningTaskSet = HashSet<String>()
}
