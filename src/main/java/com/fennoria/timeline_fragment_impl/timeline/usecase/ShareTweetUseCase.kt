/*
 * Formats one status as plain text and starts an ACTION_SEND activity with it from the fragment.
 * The message is an optional author line, the expanded text, a blank line and the status URL.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import android.content.Intent
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.shared_core.util.TwitterUrlUtil
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import twitter4j.Status

class ShareTweetUseCase(private val f: TimelineFragment) {
    /**
     * Sends "@screenName(name)", the text with its URLs expanded and the tweet's URL as plain text
     * to whichever app accepts ACTION_SEND.
     */
    fun share(status: Status) {
        val user = status.user
        val shareMessage = StringBuilder().apply {
            // A status without a user skips the author line, so the message starts at the text.
            if (user != null) {
                append("@" + user.screenName + "(" + user.name + ")\n")
            }
            append(Twitter4JUtil.getStatusTextWithExpandedURLs(status))
            append("\n\n")
            append(TwitterUrlUtil.makeStatusUrl(status))
        }.toString()
        f.logger.dd("共有 [${user?.screenName}]")

        // No component is set, so the system resolves the receiving app from the action and the
        // text/plain type.
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, shareMessage)
        }
        f.startActivity(intent)
    }
}
