package com.fennoria.db_api.model

import com.fennoria.domain.ScreenName

import mastodon4j.api.entity.Emoji

/**
 * One user_info row. emojis is set only for Mastodon users and is not stored.
 */
class UserInfo {
    var userId: Long = 0
    var screenName: ScreenName = ScreenName("")
    var name: String = ""
    var profileUrl: String = ""
    var lastMentionedAt: Long = 0
    var createdAt: Long = 0
    var updatedAt: Long = 0
    var emojis: List<Emoji>? = null
}
