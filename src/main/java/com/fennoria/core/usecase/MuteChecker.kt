package com.fennoria.core.usecase

import com.fennoria.domain.AccountId
import com.fennoria.domain.MuteCheckResult
import com.fennoria.domain.MuteConfig
import com.fennoria.domain.ScreenName
import jp.quasatro.util.MyLogger
import twitter4j.DirectMessage
import twitter4j.Status
import twitter4j.User

/**
 * Tells whether a tweet, retweet, message or user falls under the mute settings (MuteConfig:
 * users as "@name", words contained in the text, apps by source name). The account's own items are
 * never muted.
 */
object MuteChecker {

    fun isMuteUser(screenName: ScreenName): Boolean = MuteConfig.usersSet.contains("@${screenName.rawValue}")

    private fun isMuteText(text: String?): Boolean =
        text != null && MuteConfig.words.any { it.isNotEmpty() && text.contains(it, ignoreCase = true) }

    /**
     * The app name out of a source like `<a href="...">name</a>`.
     */
    private fun appName(source: String?): String? = source?.replace(Regex("<[^>]*>"), "")?.trim()

    fun isMuteTweet(status: Status, myUserId: AccountId, logger: MyLogger): MuteCheckResult {
        val user = status.user ?: return MuteCheckResult.None
        if (user.id == myUserId.value) return MuteCheckResult.None
        val result = when {
            isMuteUser(ScreenName(user.screenName)) -> MuteCheckResult.User
            isMuteText(status.text) -> MuteCheckResult.Word
            appName(status.source)?.let { app -> MuteConfig.apps.any { it == app } } == true -> MuteCheckResult.App
            else -> MuteCheckResult.None
        }
        if (result != MuteCheckResult.None) logger.dd("mute [$result] @${user.screenName} [${status.id}]")
        return result
    }

    /**
     * A retweet is muted for its retweeter as well as for the retweeted tweet.
     */
    fun isMuteRT(status: Status, myUserId: AccountId, logger: MyLogger): MuteCheckResult {
        val retweeter = status.user
        if (retweeter != null && retweeter.id != myUserId.value && isMuteUser(ScreenName(retweeter.screenName))) {
            logger.dd("mute [User] retweeter @${retweeter.screenName}")
            return MuteCheckResult.User
        }
        return isMuteTweet(status.retweetedStatus ?: status, myUserId, logger)
    }

    fun isMuteMessage(message: DirectMessage, user: User?, myUserId: AccountId, logger: MyLogger): MuteCheckResult {
        if (message.senderId == myUserId.value) return MuteCheckResult.None
        val result = when {
            user != null && isMuteUser(ScreenName(user.screenName)) -> MuteCheckResult.User
            isMuteText(message.text) -> MuteCheckResult.Word
            else -> MuteCheckResult.None
        }
        if (result != MuteCheckResult.None) logger.dd("mute message [$result] [${message.id}]")
        return result
    }
}
