package com.fennoria.compose.usecase

import com.fennoria.db_api.DBCache
import com.fennoria.domain.AccountId
import jp.quasatro.util.MyLogger

/**
 * Turns a v1.1-style reply (target id plus the "@names" written in the text) into v2's reply
 * parameters: the target tweet id and the auto-populated users the text leaves out.
 */
class ReplyParametersConverterForV1Compat(private val logger: MyLogger) {

    class ReplyParameters(val inReplyToTweetId: Long?, val excludeReplyUserIds: List<Long>)

    fun convertParameters(accountId: AccountId, inReplyToStatusId: Long, text: String): ReplyParameters {
        if (inReplyToStatusId <= 0) return ReplyParameters(null, emptyList())
        val status = DBCache.sStatusCache[inReplyToStatusId]
            ?: return ReplyParameters(inReplyToStatusId, emptyList())

        val collector = UserMentionCollector()
        val named = collector.collectMentionUserScreenNamesFromTweetText(text).map { it.lowercase() }
        // The target's author can't be left out of a v2 reply, nor can the own account.
        val exclude = collector.collectMentionTargetUsersFromTweet(status)
            .filter { it.id != status.user?.id && it.id != accountId.value && it.screenName.lowercase() !in named }
            .map { it.id }
        logger.dd("inReplyTo[$inReplyToStatusId], exclude$exclude")
        return ReplyParameters(inReplyToStatusId, exclude)
    }
}
