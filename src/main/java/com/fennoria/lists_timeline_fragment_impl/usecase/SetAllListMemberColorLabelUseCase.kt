/*
 * Sets or clears a color label for the members of one user list. startAsync passes a Twitter
 * instance to doInBackgroundWithInstanceFragment, which pages through the members by cursor. When
 * colorInfo is null it clears every member's color; otherwise it sets colorInfo's color only on
 * members that have none. Changes are saved once at the end, and the count of users affected is
 * returned.
 */
package com.fennoria.lists_timeline_fragment_impl.usecase

import com.fennoria.domain.LabelColor
import com.fennoria.lists_timeline_fragment_impl.ListsFragment
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import twitter4j.Twitter

class SetAllListMemberColorLabelUseCase(
    private val fragment: ListsFragment,
    private val colorInfo: LabelColor.ColorInfo?,
    private val listId: Long
) {
    private val logger = fragment.logger

    private fun doInBackgroundWithInstanceFragment(twitter: Twitter): Int {
        var count = 0
        // This is decremented in the loop condition, so at most 100 pages are fetched: after page
        // 100 it reaches 0 and the loop ends.
        var maxPages = 100
        var nextCursor = -1L
        do {
            // リストメンバー取得
            logger.d("リストメンバー取得, cursor[$nextCursor]")
            val users = twitter.getUserListMembers(listId, nextCursor)

            if (colorInfo == null) {
                // 全クリア
                for (user in users) {
                    LabelColor.removeUserColor(user.id)
                    logger.d(" カラーラベル解除:[${user.name}]")
                }
                // In clear mode every member on the page counts, whether or not it had a color.
                count += users.size
            } else {
                // 全設定
                val colorId = colorInfo.colorId
                for (user in users) {
                    // 既に設定されているなら何もしない
                    if (LabelColor.getUserColor(user.id) == LabelColor.LABEL_COLOR_NONE) {
                        LabelColor.setUserColor(user.id, colorId)
                        logger.d(" カラーラベル設定:[${user.name}]")
                        count += 1
                    } else {
                        logger.d(" 既に設定済みなので設定しない:[${user.name}]")
                    }
                }
            }

            nextCursor = users.nextCursor
        } while (nextCursor != -1L && nextCursor != 0L && users.size != 0 && --maxPages > 0)

        // This runs once, after paging has stopped for any reason.
        LabelColor.saveUsers()
        return count
    }

    suspend fun startAsync(): Int? {
        return FragmentCoroutineUtil.runWithTwitterInstanceFragment(fragment, "Loading...") { twitter->
            doInBackgroundWithInstanceFragment(twitter)
        }
    }

}
