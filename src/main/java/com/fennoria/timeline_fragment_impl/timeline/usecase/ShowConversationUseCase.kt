package com.fennoria.timeline_fragment_impl.timeline.usecase

import com.fennoria.db_api.DBCache
import com.fennoria.domain.DeckType
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import twitter4j.Status

class ShowConversationUseCase(private val f: TimelineFragment) {
    /**
     * Opens the conversation deck of the status (the status is cached so the deck can show it at
     * once); with showQuotedTweets the deck also has the tab of the tweets that quote it.
     */
    fun showConversation(status: Status, showQuotedTweets: Boolean) {
        DBCache.sStatusCache.put(status.id, status)

        val intent = f.activityProvider.createMainActivityIntent(
            f.requireContext(),
            DeckType.CONVERSATION,
            f.tabAccountId
        )
        intent.putExtra("TARGET_DATA", status.id.toString())
        intent.putExtra("SHOW_QUOTED_TWEETS_TAB", showQuotedTweets)
        f.fennoRiaActivity?.timelineLauncher?.launch(intent)
    }
}
