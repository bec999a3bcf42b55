/*
 * Logs a one-line snapshot of Java heap use and native heap sizes, in kilobytes, to the logger it
 * is given.
 */
package com.fennoria.shared_core.util

import android.os.Debug
import jp.quasatro.util.MyLogger

object MemoryUsageUtil {
    // Debug用
    fun dumpMemoryUsageLog(logger: MyLogger) {
        val runtime = Runtime.getRuntime()
        val totalMemory = (runtime.totalMemory() / 1024).toInt()
        // Used memory is total minus free, both already converted to KB.
        val usedMemory = totalMemory - (runtime.freeMemory() / 1024).toInt()
        val maxMemory = (runtime.maxMemory() / 1024).toInt()

        val nativeAllocatedSize = (Debug.getNativeHeapAllocatedSize() / 1024).toInt()
        val nativeSize = (Debug.getNativeHeapSize() / 1024).toInt()
        val nativeFreeSize = (Debug.getNativeHeapFreeSize() / 1024).toInt()

        // The percentage is used relative to max; for example, 51200 KB used of 262144 KB gives
        // 19%.
        logger.d(
            "memory usage (d): used[${usedMemory}KB] total[${totalMemory}KB] max[${maxMemory}KB] (" +
                    "${(usedMemory * 100.0 / maxMemory).toInt()}%) " +
                    "(n): alloc[${nativeAllocatedSize}KB] heap[${nativeSize}KB] free[${nativeFreeSize}KB]"
        )
    }
}
