/*
 * Loads and saves a user's pinned tweet, looked up by screen name.
 */
package com.fennoria.db_api

import com.fennoria.domain.ScreenName
import com.fennoria.domain.UserPinnedTweet

interface UserPinnedTweetDataStore {
    fun load(screenName: ScreenName): UserPinnedTweet?

    fun save(userPinnedTweet: UserPinnedTweet)
}
