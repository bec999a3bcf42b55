/*
 * Favourites or unfavourites the status that getBoostedStatusOrStatus returns. Both directions go
 * through the same setting-driven confirmation before startTootAction, which then runs its default
 * reload.
 */
package com.fennoria.pf_mst_timeline_fragment_impl.presenter

import com.fennoria.domain.getBoostedStatusOrStatus
import com.fennoria.shared_core.TPConfig
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import mastodon4j.api.entity.Status

/**
 * Favourites a toot or takes the favourite back, with a confirmation as the settings ask.
 */
class MstFavoritePresenter(private val f: TimelineFragment) {

    fun addFavoriteWithConfirmDialogIfNeeded(status: Status) {
        // The target is resolved before the dialog, so the yes-callback acts on the same status.
        val target = status.getBoostedStatusOrStatus()
        confirmIfNeeded(R.string.favorite_confirm_message_favorite) {
            f.startTootAction(target, R.string.created_favorite_message_favorite) { client -> client.statuses.postFavourite(target.id).execute() }
        }
    }

    fun removeFavoriteWithConfirmDialogIfNeeded(status: Status) {
        val target = status.getBoostedStatusOrStatus()
        confirmIfNeeded(R.string.remove_favorite_confirm_message_favorite) {
            f.startTootAction(target, R.string.destroyed_favorite_message_favorite) { client -> client.statuses.postUnfavourite(target.id).execute() }
        }
    }

    private fun confirmIfNeeded(message: Int, proceed: () -> Unit) {
        // Both adding and removing depend on showFavoriteConfirmDialog, unlike unboost, which
        // always asks.
        if (TPConfig.showFavoriteConfirmDialog.value) f.confirmTootAction(message, proceed) else proceed()
    }
}
