/*
 * Records the three latest scroll values with timestamps and reports fast scrolling once all slots
 * are filled and the newest value is under 200 ms old and above 10.
 */
package com.fennoria.pf_timeline_fragment_impl.timeline

class ScrollingSpeedDetector{
    internal var times = LongArray(SLOT_COUNT)
    private var ys = LongArray(SLOT_COUNT)

    init {
        for (i in 0 until SLOT_COUNT) {
            times[i] = 0L
            ys[i] = 0L
        }
    }

    fun add(y: Int) {
        // Shift older samples back; slot 0 holds the newest one
        for (i in SLOT_COUNT - 1 downTo 1) {
            times[i] = times[i - 1]
            ys[i] = ys[i - 1]
        }
        val now = System.currentTimeMillis()
        times[0] = now
        // Only the magnitude is kept, so a y of -15 is stored as 15.
        ys[0] = (if (y > 0) y else -y).toLong()
    }

    fun isFastScrolling(): Boolean {
        // A zero timestamp marks an empty slot.
        return times[0] != 0L &&
                times[1] != 0L &&
                times[2] != 0L &&
                System.currentTimeMillis() - times[0] < 200 && ys[0] > 10
    }

    companion object {
        private const val SLOT_COUNT = 3
    }
}
