package com.fennoria.db_api

import androidx.collection.LruCache

import com.fennoria.domain.ScreenName

import mastodon4j.api.entity.Notification

import twitter4j.DirectMessage
import twitter4j.Status
import twitter4j.User

/**
 * Process-wide memory caches of parsed objects, keyed by id (users also by screen name). The
 * repositories fill them when they parse stored JSON; the screens read them before going to the
 * database or the network.
 */
object DBCache {
    val sStatusCache = LruCache<Long, Status>(2000)
    val sUserCacheByScreenName = LruCache<ScreenName, User>(500)
    val sUserCacheByUserId = LruCache<Long, User>(500)
    val sMstStatusCache = LruCache<Long, mastodon4j.api.entity.Status>(2000)
    val sMstNotificationCache = LruCache<Long, Notification>(500)
    val sDMEventCache = LruCache<Long, DirectMessage>(500)
}
