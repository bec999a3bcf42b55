/*
 * Re-fetches a fixed set of tweet ids from Twitter and swaps the matching entries in a
 * TimelineFragment's status list for the fresh statuses. A status qualifies only when its
 * retweeted original, or the status itself, has at least two media, or a single medium that is not
 * a photo. loadAsync runs doLookup through FragmentCoroutineUtil, which supplies the Twitter
 * instance. Entries in viewModel.mStatusList are replaced in place, and the count of replacements
 * is returned.
 */
package com.fennoria.timeline_fragment_impl.usecase

import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import twitter4j.Twitter
import twitter4j.TwitterException

class LookupTweetForMultiImageUseCase(
    private val timelineFragment: TimelineFragment,
    private val mLookupTargetIds: Array<Long>
) {
    private val logger = timelineFragment.logger

    /**
     * 実行
     *
     * @return null:取得失敗時    それ以外:更新数
     */
    @Throws(TwitterException::class)
    fun doLookup(twitter: Twitter): Int? {
        logger.dd("start [${mLookupTargetIds.size}]")

        // lookup 実行
        val ids = mLookupTargetIds.toLongArray()

        // The lookup runs inside withProfile, and a null result is reported to the caller as null.
        val result = timelineFragment.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(
            "/twitter/lookup/",
            "lookup"
        ) {
            twitter.lookup(*ids)
        }
        if (result == null) {
            logger.ii("result is null")
            return null
        }
        logger.dd("result:[${result.size}]")

        var updated = 0
        for (status in result) {
            val mediaEntities = status.getRetweetedStatusOrStatus().mediaEntities
            // With one video the status is kept. With one photo it is skipped. With two photos it
            // is kept.
            if (mediaEntities.size < 2) {
                // メディアなし、または先頭が写真の1件のみなら対象外
                if (mediaEntities.isEmpty() || mediaEntities[0].type == "photo") {
                    continue
                }
            }

            // 差し替え
            val id = status.id
            // Only ids present in mLoadedIdSet are searched for in mStatusList. Statuses found in
            // neither are ignored.
            if (timelineFragment.viewModel.mLoadedIdSet.contains(id)) {
                val statusList = timelineFragment.viewModel.mStatusList
                val index = statusList.indexOfFirst { it.id == id }
                if (index >= 0) {
                    val sourceListData = statusList[index]
                    val newListData = StatusListData(id, status)
                    // indentLevel is the only value carried over from the old entry.
                    newListData.indentLevel = sourceListData.indentLevel
                    statusList[index] = newListData
                    updated += 1
                }
            }
        }

        logger.dd("updated:[$updated]")
        // This is 0 when no fetched status qualifies or none is found in the list.
        return updated
    }

    suspend fun loadAsync(): Int? {
        // The result is whatever the block yields, which is doLookup's Int?.
        return FragmentCoroutineUtil.runWithTwitterInstanceFragment(timelineFragment, null) {
            // バックグラウンドタスクとして Lookup 実行
            doLookup(it)
        }
    }


}
