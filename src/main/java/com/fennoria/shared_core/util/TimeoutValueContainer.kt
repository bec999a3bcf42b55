/*
 * Builds the value lazily with generator and rebuilds it on the next read once more than
 * timeoutSec whole seconds have passed. With the default of 1800, a read 1800.9 s later still
 * reuses the old value, since integer division gives 1800.
 */
package com.fennoria.shared_core.util

class TimeoutValueContainer<T>(
    private val timeoutSec: Int = 30 * 60,
    private val generator: () -> T
) {
    private var currentValue: T? = null
    private var lastSetAt: Long = 0L

    val value: T
        get() {
            if (currentValue == null) {
                lastSetAt = System.currentTimeMillis()
                currentValue = generator.invoke()
            } else {
                if ((System.currentTimeMillis() - lastSetAt) / 1000 > timeoutSec) {
                    lastSetAt = System.currentTimeMillis()
                    currentValue = generator.invoke()
                }
            }
            return currentValue!!
        }
}
