/*
 * Loads one page of members of a color label by looking up their user ids on Twitter. loadAsync
 * runs the lookup through FragmentCoroutineUtil with a Twitter instance. The pane's color id
 * selects the label, its ids are sorted descending, and a slice of up to 100 starting at
 * mStartIndex is requested. mRequestSize keeps that slice's size. Null is returned for an unknown
 * color, a null result or a stopped job.
 */
package com.fennoria.timeline_fragment_impl.friend.usecase

import com.fennoria.domain.LabelColor
import com.fennoria.timeline_fragment_impl.friend.FriendTimelineFragment
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil

import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger

import twitter4j.ResponseList
import twitter4j.Twitter
import twitter4j.User

class ColorLabelMemberLoadUseCase(private val f: FriendTimelineFragment, private val mStartIndex: Int) {
    private val logger: MyLogger = f.logger
    var mRequestSize: Int = 0

    companion object {
        /**
         * Linear scan of all colors; the first matching id wins.
         */
        fun getTargetColorInfo(colorId: Long): LabelColor.ColorInfo? {
            for (colorInfo in LabelColor.getAllColorInfo()) {
                if (colorInfo.colorId == colorId) {
                    return colorInfo
                }
            }

            MyLog.ee("color id not found[$colorId]")
            return null
        }
    }

    suspend fun loadAsync() : ResponseList<User>? {
        return FragmentCoroutineUtil.runWithTwitterInstanceFragment(f, null) { twitter ->
            doInBackgroundWithInstanceFragment(twitter, f)
        }
    }

    private fun doInBackgroundWithInstanceFragment(twitter: Twitter, fragment: FriendTimelineFragment): ResponseList<User>? {
        val targetColorId = fragment.paneInfo.param.colorId
        val colorInfo = getTargetColorInfo(targetColorId) ?: return null

        val ids = colorInfo.users.toTypedArray()
        // Negating compareTo sorts descending, e.g. [3, 9, 5] becomes [9, 5, 3], so mStartIndex
        // indexes this order.
        ids.sortWith { l, r -> -l.compareTo(r) } // 降順

        // With 250 users, start 200 gives 50 and start 0 gives 100.
        mRequestSize = if ((colorInfo.users.size - mStartIndex) <= 100) {
            (colorInfo.users.size - mStartIndex)
        } else {
            100
        }
        val subIds = LongArray(mRequestSize) { i ->
            ids[mStartIndex + i]
        }

        val result = fragment.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit("/twitter/${fragment.paneType}", "lookupUsers") {
            twitter.lookupUsers(*subIds)
        }
        if (result == null) {
            logger.i("result is null")
            return null
        }

        // Checked after the request, so a result that arrives after the job stopped is dropped.
        if (!fragment.pagerFragmentViewModel.isCurrentJobRunning()) {
            logger.i("task canceled")
            return null
        }
        return result
    }
}
