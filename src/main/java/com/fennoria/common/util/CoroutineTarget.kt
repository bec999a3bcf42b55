/*
 * Launches blocks in a fixed scope with a fixed base context, and lets each call add context
 * elements on top.
 */
package com.fennoria.common.util

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CoroutineTarget(
    val coroutineScope: CoroutineScope,
    val coroutineContext: CoroutineContext,
) {
    fun launch(context: CoroutineContext = EmptyCoroutineContext, block: suspend () -> Unit): Job {
        // The right-hand context wins on matching keys, so a dispatcher passed per call replaces
        // one in the base context.
        return coroutineScope.launch(coroutineContext + context) {
            block()
        }
    }
}
