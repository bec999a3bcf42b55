/*
 * Takes batches of tweet ids that need complementary data and hands them to the fragment's fetcher
 * for reservation. This happens only when the feature flag is on and the fragment has an activity;
 * otherwise it just logs the batch size.
 */
package com.fennoria.timeline_fragment_impl.timeline

import com.fennoria.shared_core.TPConfig

import kotlinx.coroutines.flow.FlowCollector

internal class NewComplementTweetIdsCollector(
    private val fragment: TimelineFragment
) :
    FlowCollector<List<Long>> {

    override suspend fun emit(newComplementTweetIds: List<Long>) {
        // The flag is read on every emission, so a change affects later batches without recreating
        // the collector.
        if (TPConfig.useTweetComplementaryFetcher.value) {
            val activity = fragment.activity
            // A detached fragment has no activity, so the batch is dropped with no log line.
            if (activity != null) {
                fragment.logger.dd("newComplementTweetIds: ${newComplementTweetIds.size}, reserve")
                fragment.tweetComplementaryDataFetcher.reserve(
                    activity,
                    newComplementTweetIds
                )
            }
        } else {
            fragment.logger.dd("newComplementTweetIds: ${newComplementTweetIds.size}, not reserve")
        }
    }
}
