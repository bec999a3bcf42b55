package com.fennoria.compose.usecase

import com.fennoria.compose.MentionUser
import com.twitter.twittertext.Extractor
import twitter4j.Status

/**
 * Mentions in a tweet text, by twitter-text's rules.
 */
class UserMentionCollector {
    private val extractor = Extractor()

    fun collectMentionUserScreenNamesFromTweetText(text: String): List<String> =
        extractor.extractMentionedScreennames(text)

    /**
     * Splits the text into plain runs and "@name" tokens; joined together they give the text back.
     */
    fun tokenizeByMention(text: String): List<String> {
        val tokens = ArrayList<String>()
        var pos = 0
        extractor.extractMentionedScreennamesWithIndices(text).forEach { e ->
            if (e.start > pos) tokens.add(text.substring(pos, e.start))
            tokens.add(text.substring(e.start, e.end))
            pos = e.end
        }
        if (pos < text.length) tokens.add(text.substring(pos))
        return tokens
    }

    /**
     * The users a reply to the status goes to without being named: its author, then the users it
     * mentions (each once).
     */
    fun collectMentionTargetUsersFromTweet(status: Status): Array<MentionUser> {
        val users = LinkedHashMap<Long, MentionUser>()
        MentionUser.fromUser(status.user)?.let { users[it.id] = it }
        status.userMentionEntities?.forEach { users.getOrPut(it.id) { MentionUser(it.id, it.screenName) } }
        return users.values.toTypedArray()
    }
}
