package com.fennoria.pf_mst_timeline_fragment_impl.usecase

import com.fennoria.db_api.DBCache
import com.fennoria.domain.DeckType
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import mastodon4j.api.entity.Status

class MstShowConversationUseCase(private val f: TimelineFragment) {
    /**
     * Opens the conversation deck of the toot (cached, so the deck can show it at once).
     */
    fun showConversation(status: Status) {
        DBCache.sMstStatusCache.put(status.id, status)
        val intent = f.activityProvider.createMainActivityIntentForToot(f.requireContext(), DeckType.MST_CONVERSATION, f.tabAccountIdWIN, status.id)
        f.fennoRiaActivity?.timelineLauncher?.launch(intent)
    }
}
