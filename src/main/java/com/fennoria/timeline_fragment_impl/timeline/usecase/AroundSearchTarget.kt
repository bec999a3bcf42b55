package com.fennoria.timeline_fragment_impl.timeline.usecase

import twitter4j.Status
import twitter4j.User

/**
 * The users offered for an around-tweets search, each with the status to search around; users and
 * statuses stay in step by index.
 */
class AroundSearchTarget {
    val users = ArrayList<User>()
    val statuses = ArrayList<Status>()

    fun add(user: User, status: Status) {
        users.add(user)
        statuses.add(status)
    }
}
