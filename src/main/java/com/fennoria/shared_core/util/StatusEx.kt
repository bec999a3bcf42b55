package com.fennoria.shared_core.util

import twitter4j.Status

/**
 * Property form of getRetweetedStatusOrStatus (Twitter4JUtilEx): the retweeted status of a
 * retweet, else the status itself.
 */
val Status.retweetedStatusOrStatus: Status
    @JvmName("retweetedStatusOrStatus") get() = getRetweetedStatusOrStatus()

/**
 * Plain-function form of the same.
 */
fun getRetweetedStatusOrStatus(status: Status): Status = status.getRetweetedStatusOrStatus()
