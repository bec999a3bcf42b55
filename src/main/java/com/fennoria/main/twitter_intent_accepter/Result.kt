/*
 * The outcomes of classifying a Twitter URL: fixed cases for intent, share and other Twitter
 * pages, cases that carry a screen name, status id, list slug or search query, and Failure with a
 * message.
 */
package com.fennoria.main.twitter_intent_accepter

import com.fennoria.domain.ScreenName

sealed class Result {
    object Tweet : Result()
    object Retweet : Result()
    object Like : Result()
    object User : Result()
    object Share : Result()
    data class Failure(val message: String) : Result()
    data class Search(val query: String) : Result()
    data class Status(val screenName: ScreenName, val statusId: String) : Result()
    data class List(val screenName: ScreenName, val listSlug: String) : Result()
    data class UserTimeline(val screenName: ScreenName) : Result()
    object OtherTwitterUrl : Result()
}
