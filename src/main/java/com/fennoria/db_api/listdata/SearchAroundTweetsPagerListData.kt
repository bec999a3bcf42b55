package com.fennoria.db_api.listdata

import com.fennoria.domain.ScreenName

import java.util.Date

/**
 * Row that loads the user's tweets around the target tweet.
 */
class SearchAroundTweetsPagerListData(
    val targetStatusId: Long,
    val targetStatusCreatedAt: Date,
    val userId: Long,
    val screenName: ScreenName,
) : ListData(Type.SEARCH_AROUND_TWEETS_PAGER, -1L)
