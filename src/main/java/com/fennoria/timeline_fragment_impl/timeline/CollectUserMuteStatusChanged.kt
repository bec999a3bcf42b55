/*
 * Passes each screen name from the event bus's mute-status flow to a ScreenNameChangeCollector,
 * suspending until collection ends.
 */
package com.fennoria.timeline_fragment_impl.timeline

internal suspend fun collectUserMuteStatusChanged(fragment: TimelineFragment) {
    fragment.eventBus.userMuteStatusChanged.collect(ScreenNameChangeCollector(fragment = fragment))
}
