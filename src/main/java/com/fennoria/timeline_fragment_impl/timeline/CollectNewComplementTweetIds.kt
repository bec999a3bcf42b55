/*
 * Forwards each list of tweet ids emitted by the pager view model's event flow to a
 * NewComplementTweetIdsCollector, suspending for as long as collection runs.
 */
package com.fennoria.timeline_fragment_impl.timeline

internal suspend fun collectNewComplementTweetIds(fragment: TimelineFragment) {
    fragment.pagerFragmentViewModel.newComplementTweetIdsEvent.collect(
        NewComplementTweetIdsCollector(
            fragment = fragment
        )
    )
}
