/*
 * Boosts or unboosts a toot through the fragment's confirmTootAction and startTootAction helpers,
 * acting on the status that getBoostedStatusOrStatus returns.
 */
package com.fennoria.pf_mst_timeline_fragment_impl.presenter

import com.fennoria.domain.getBoostedStatusOrStatus
import com.fennoria.shared_core.TPConfig
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import mastodon4j.api.entity.Status

/**
 * Boosts a toot, or takes the boost back, with a confirmation as the settings ask.
 */
class BoostPresenter(private val f: TimelineFragment) {

    fun boostWithConfirmDialogIfNeeded(status: Status) {
        // A boost asks first only when showRtConfirmDialog is set.
        if (TPConfig.showRtConfirmDialog.value) {
            f.confirmTootAction(R.string.boost_confirm_message) { startBoost(status) }
        } else {
            startBoost(status)
        }
    }

    /**
     * Taking a boost back always asks first, whatever the setting.
     */
    fun unboostWithConfirmDialog(status: Status) {
        f.confirmTootAction(R.string.remove_boost_confirm_message) {
            val target = status.getBoostedStatusOrStatus()
            f.startTootAction(target, R.string.removed_boost_message) { client -> client.statuses.postUnreblog(target.id).execute() }
        }
    }

    private fun startBoost(status: Status) {
        val target = status.getBoostedStatusOrStatus()
        // No afterDone is given, so startTootAction falls back to its default reload of the toot.
        f.startTootAction(target, R.string.boosted_message) { client -> client.statuses.postReblog(target.id).execute() }
    }
}
