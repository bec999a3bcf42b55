package com.fennoria.timeline_fragment_impl.timeline.fetcher

import com.fennoria.db_api.DBCache
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_repository.merger.ClassicPagingTweetsMerger
import twitter4j.Paging
import twitter4j.Query
import twitter4j.Status
import twitter4j.Twitter

/**
 * Pages of the v1.1 timelines other than home, user tweets and likes: mentions, a list, the
 * retweets of the tab account, and the quotes of a user's tweets (found by search, as
 * QuotedTweetsOfTweetFetcher finds a tweet's quotes; the tab account's when no user is set).
 */
class ClassicTwitterFetcher(private val fragment: TimelineFragment) {

    suspend fun fetchAsync(paging: Paging, pagerSelect: ScrollPosAfterFetch) {
        val paneInfo = fragment.paneInfo
        val request: (Twitter) -> List<Status> = when (paneInfo.type) {
            PaneType.TW_REPLY -> { twitter -> twitter.getMentionsTimeline(paging) }
            PaneType.TW_LIST -> { twitter -> twitter.getUserListStatuses(paneInfo.param.listId, paging) }
            PaneType.TW_RT_OF_ME -> { twitter -> twitter.getRetweetsOfMe(paging) }
            PaneType.TW_QUOTED_TWEETS_OF_USER -> { twitter ->
                val userId = paneInfo.param.screenName?.let { (DBCache.sUserCacheByScreenName[it] ?: twitter.showUser(it.rawValue)).id }
                    ?: fragment.tabAccountId.value
                val query = Query("quoted_user_id:$userId").also { it.count = paging.count; it.sinceId = paging.sinceId; it.maxId = paging.maxId }
                twitter.search(query).tweets
            }
            else -> { twitter -> twitter.getHomeTimeline(paging) }
        }
        SimpleFetcherDelegate(fragment).fetchStatusesAsync(
            pagerSelect, ListData.Type.PAGER, "${paneInfo.type}", request
        ) { list, statuses -> ClassicPagingTweetsMerger(fragment.logger).merge(list, paging, statuses) }
    }
}
