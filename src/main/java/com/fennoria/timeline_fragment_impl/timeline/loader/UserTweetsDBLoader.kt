package com.fennoria.timeline_fragment_impl.timeline.loader

import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment

/**
 * Reloads the rows of a user-tweets page from the page store, e.g. after an around-tweets search
 * stored the rows it found.
 */
class UserTweetsDBLoader(private val f: TimelineFragment) {

    suspend fun loadDbAsync() {
        f.viewModel.dbLoadState.setRunning()
        try {
            TimelineDBLoader(f).loadDbAsync()
        } finally {
            f.viewModel.dbLoadState.setDone()
        }
    }
}
