package com.fennoria.compose

import twitter4j.User

/**
 * A user a reply goes to: id and screen name only.
 */
class MentionUser(val id: Long, val screenName: String) {
    companion object {
        fun fromUser(user: User?): MentionUser? = user?.let { MentionUser(it.id, it.screenName) }
    }
}
