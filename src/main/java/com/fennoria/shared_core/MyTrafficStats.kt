package com.fennoria.shared_core

import android.net.TrafficStats
import android.os.Process

/**
 * Bytes this app has sent and received since the last clearAndSetup().
 */
class MyTrafficStats {
    private val uid = Process.myUid()
    private var baseTxBytes = 0L
    private var baseRxBytes = 0L

    fun clearAndSetup() {
        baseTxBytes = TrafficStats.getUidTxBytes(uid)
        baseRxBytes = TrafficStats.getUidRxBytes(uid)
    }

    /**
     * (sent, received) since clearAndSetup; both stay 0 on devices that do not count per-app
     * traffic.
     */
    val currentAppTrafficTxRxBytes: Pair<Long, Long>
        get() {
            val tx = TrafficStats.getUidTxBytes(uid)
            val rx = TrafficStats.getUidRxBytes(uid)
            if (tx == TrafficStats.UNSUPPORTED.toLong() || rx == TrafficStats.UNSUPPORTED.toLong()) {
                return Pair(0L, 0L)
            }
            return Pair(tx - baseTxBytes, rx - baseRxBytes)
        }
}
