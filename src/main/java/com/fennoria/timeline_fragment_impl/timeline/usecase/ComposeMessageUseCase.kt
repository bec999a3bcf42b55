package com.fennoria.timeline_fragment_impl.timeline.usecase

import com.fennoria.domain.ScreenName
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl

class ComposeMessageUseCase(private val f: PagerFragmentImpl) {
    /**
     * Opens the message compose screen for the user, from the tab's account; -1 means no message
     * is replied to.
     */
    fun sendMessage(screenName: ScreenName, userId: Long) {
        f.logger.dd("to[${screenName.rawValue}], userId[$userId]")
        val intent = f.activityProvider.createMessageComposeActivityIntent(
            f.activity,
            f.tabAccountId,
            screenName,
            userId,
            -1L
        )
        f.startActivity(intent)
    }
}
