/*
 * Object factory that returns a new, empty mutable map of Long keys to Boolean flags on each call.
 */
package com.fennoria.timeline_fragment_impl.timeline

import java.util.HashMap

internal object ShowPollsProgressMap : () -> HashMap<Long, Boolean> {
    override fun invoke(): HashMap<Long, Boolean> {
        return hashMapOf<Long, Boolean>()
    }
}
