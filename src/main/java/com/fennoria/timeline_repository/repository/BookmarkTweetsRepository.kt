/*
 * Loads one page of an account's bookmarks and merges it into a caller's row list. fetchAsync does
 * the network work on Dispatchers.IO: it gets a v2 page of bookmarked ids, looks those ids up
 * through v1.1, and starts the raw JSON save. It then returns to the caller's context and hands
 * the statuses, the request token and the next token to TokenPagingTweetsMerger.
 */
package com.fennoria.timeline_repository.repository

import com.fennoria.core.LastTwitterRequestDelegate
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneInfo
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_repository.merger.MergeResult
import com.fennoria.timeline_repository.merger.TokenPagingTweetsMerger
import java.util.LinkedList
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import twitter4j.PaginationToken
import twitter4j.Status
import twitter4j.v2

/**
 * One page of the account's bookmarks (API v2, OAuth2 user context), merged into the given list.
 */
class BookmarkTweetsRepository(
    private val logger: MyLogger,
    private val lastTwitterRequestDelegate: LastTwitterRequestDelegate,
    private val scope: CoroutineScope,
) {
    /**
     * nextToken null = the newest page. The bookmarked ids come from v2; the statuses themselves
     * are looked up through v1.1 in the same order, and the page's next token makes the pager.
     */
    suspend fun fetchAsync(
        paneInfo: PaneInfo,
        maxResults: Int,
        nextToken: String?,
        accountId: AccountId,
        targetListData: LinkedList<ListData>,
    ): MergeResult<Status> {
        logger.dd("pane[${paneInfo.type}], maxResults[$maxResults], nextToken[$nextToken]")
        // A null nextToken stays null, so the newest page is requested. The same requestToken is
        // passed to the merger at the end.
        val requestToken = nextToken?.let { PaginationToken(it) }
        val (statuses, nextNextToken) = withContext(Dispatchers.IO) {
            // The v2 call uses the OAuth2 instance. The lookup below uses the ordinary instance of
            // the same account.
            val twitter = Twitter4JUtil.getTwitterOAuth2InstanceWithTokenRefreshIfExpired(accountId)
            val response = lastTwitterRequestDelegate.withProfile("/twitter/GetBookmarks", "getBookmarks") {
                twitter.v2.getBookmarks(accountId.value, maxResults, requestToken)
            }
            val ids = response.tweets.map { it.id }
            // An empty page skips the lookup call and yields an empty list, which is still merged.
            val statuses: List<Status> = if (ids.isEmpty()) {
                emptyList()
            } else {
                // The statuses are keyed by id, and the ids are then mapped back in bookmark
                // order. For example, ids [5, 3, 9] with a lookup that returns 9 and 5 give [5,
                // 9]. An id the lookup does not return is dropped.
                val found = lastTwitterRequestDelegate.withProfile("/statuses/lookup", "lookup") {
                    Twitter4JUtil.getTwitterInstance(accountId).lookup(*ids.toLongArray())
                }.associateBy { it.id }
                ids.mapNotNull { found[it] }
            }
            // This must run on this thread before any further request, because saveStatusesAsync
            // reads the raw JSON there. The write itself continues in scope after fetchAsync
            // returns.
            TwitterRepository(logger, scope).saveStatusesAsync(statuses)
            Pair(statuses, response.nextToken)
        }
        logger.dd("loaded[${statuses.size}], nextNextToken[$nextNextToken]")

        // nextNextToken is the token for the following page.
        return TokenPagingTweetsMerger(logger).merge(targetListData, requestToken, statuses, nextNextToken)
    }
}
