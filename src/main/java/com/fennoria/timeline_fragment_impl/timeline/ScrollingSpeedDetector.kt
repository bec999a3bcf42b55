/*
 * Keeps the times and absolute scroll deltas of the last three add calls, newest in slot 0, and
 * reports fast scrolling from them.
 */
package com.fennoria.timeline_fragment_impl.timeline

import kotlin.math.abs

class ScrollingSpeedDetector {
    companion object {
        private const val SLOT_COUNT = 3
    }

    internal var times = LongArray(SLOT_COUNT)
    private var ys = LongArray(SLOT_COUNT)

    init {
        run {
            var i = 0
            while (i < SLOT_COUNT) {
                times[i] = 0
                ys[i] = 0
                i++
            }
        }
    }

    fun add(y: Int) {
        // 下へ押し下げ
        var i = SLOT_COUNT - 1
        // Shifts entries one slot toward the end, which drops the oldest from slot 2.
        while (i >= 1) {
            times[i] = times[i - 1]
            ys[i] = ys[i - 1]
            i--
        }

        // 先頭に追加
        times[0] = System.currentTimeMillis()
        ys[0] = abs(y).toLong()
    }

    fun isFastScrolling(): Boolean {
        // This is true only after three adds, when the newest is under 200 ms old and its delta
        // exceeds 10. For example, add(-15) just now after two earlier adds gives true.
        return times[0] != 0L && times[1] != 0L && times[2] != 0L && (System.currentTimeMillis() - times[0] < 200) && ys[0] > 10
    }
}
