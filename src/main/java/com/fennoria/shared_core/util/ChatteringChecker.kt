package com.fennoria.shared_core.util

import android.os.SystemClock

/**
 * Tells repeated taps apart: a call within intervalMs of the last accepted one is chattering.
 */
class ChatteringChecker(private val intervalMs: Long) {
    private var lastAcceptedAt = 0L

    /**
     * True when called again within intervalMs of the last call that returned false; such calls
     * do not move the window.
     */
    fun isChattering(): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (lastAcceptedAt != 0L && now - lastAcceptedAt < intervalMs) {
            return true
        }
        lastAcceptedAt = now
        return false
    }
}
