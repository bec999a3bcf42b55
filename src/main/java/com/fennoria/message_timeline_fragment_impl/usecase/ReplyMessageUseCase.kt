package com.fennoria.message_timeline_fragment_impl.usecase

import androidx.lifecycle.lifecycleScope
import com.fennoria.domain.ScreenName
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import twitter4j.DirectMessage
import twitter4j.User

/**
 * Opens the message compose screen from a DM pane, through the fragment's messageReplyLauncher so
 * the pane can reload when a message was sent.
 */
class ReplyMessageUseCase(private val fragment: TimelineFragment) {

    /**
     * Asks which user to write to, then opens the compose screen for that user.
     */
    fun chooseReplyToUser() {
        val activity = fragment.fennoRiaActivity ?: return
        activity.mainUseCaseProvider.showUserSelectDialog(activity, activity.lifecycleScope) { user ->
            startCompose(ScreenName(user.screenName), user.id, -1L)
        }
    }

    /**
     * Writes to the other person of this thread pane (the pane's user id).
     */
    fun replyMessage() {
        val userId = fragment.paneInfo.param.userId
        val screenName = fragment.paneInfo.param.screenName
            ?: fragment.rawDataRepository.loadUser(userId)?.screenName?.let { ScreenName(it) }
            ?: return
        startCompose(screenName, userId, -1L)
    }

    /**
     * Replies to dm, written to user (the other person of dm).
     */
    fun replyMessage(dm: DirectMessage, user: User) {
        startCompose(ScreenName(user.screenName), user.id, dm.id)
    }

    private fun startCompose(screenName: ScreenName, userId: Long, replyToMessageId: Long) {
        fragment.logger.dd("to[${screenName.rawValue}], userId[$userId], reply to[$replyToMessageId]")
        val intent = fragment.activityProvider.createMessageComposeActivityIntent(
            fragment.activity, fragment.tabAccountId, screenName, userId, replyToMessageId
        )
        fragment.messageReplyLauncher.launch(intent)
    }
}
