package com.fennoria.timeline_fragment_impl.timeline.usecase

import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.shared_core.util.TwitterUrlUtil
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import twitter4j.DirectMessage
import twitter4j.Status
import twitter4j.User

/**
 * Opens the text selector (select, copy, search or mute a part) on a tweet's or a message's text.
 */
class SelectCopyContentUseCase(private val fragment: TimelineFragment) {
    /**
     * The tweet's text with its URLs expanded, then a blank line and the tweet's URL.
     */
    fun selectCopyContent(status: Status, user: User?) {
        val text = Twitter4JUtil.getStatusTextWithExpandedURLs(status) + "\n\n" +
            TwitterUrlUtil.makeStatusUrl(status, user)
        showTextSelector(text)
    }

    fun selectCopyContent(dm: DirectMessage, user: User?) {
        fragment.logger.dd("dm from[${user?.screenName}]")
        showTextSelector(dm.text)
    }

    private fun showTextSelector(text: String) {
        val context = fragment.context ?: return
        fragment.startActivity(fragment.activityProvider.createTextSelectorActivityIntent(context, text))
    }
}
