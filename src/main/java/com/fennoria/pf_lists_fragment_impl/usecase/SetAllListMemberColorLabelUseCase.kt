/*
 * Walks every page of a list's members and gives each member the chosen color box's label, or
 * clears their labels when no box is given. It then saves the labels and returns how many users
 * were changed. startAsync runs the walk on a Twitter instance obtained through the fragment, and
 * the loop itself makes blocking API calls.
 */
package com.fennoria.pf_lists_fragment_impl.usecase

import com.fennoria.domain.ColorBox
import com.fennoria.domain.InstanceName
import com.fennoria.domain.LabelColor
import com.fennoria.pf_lists_fragment_impl.ListsFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.repository.LabelColorRepository
import jp.quasatro.util.MyLogger
import twitter4j.Twitter
import twitter4j.User

class SetAllListMemberColorLabelUseCase (
    private val f: ListsFragment,
    private val mColorBox: ColorBox?,
    private val mListId: Long
) {
    private val logger: MyLogger = f.logger

    private fun doInBackgroundWithInstanceFragment(twitter: Twitter): Int {
        var setCount = 0
        var cursor: Long = -1
        // Paging is capped at 100 requests; the starting cursor of -1 asks the API for the first
        // page.
        for (ii in 0 until 100) {
            logger.d("リストメンバー取得, cursor[$cursor]")
            val paging = cursor
            val users = twitter.getUserListMembers(mListId, paging)
            if (mColorBox == null) {
                // カラーボックス未指定の場合はカラーラベルを解除する
                for (user in users) {
                    LabelColor.removeUserColor(InstanceName.twitter, user.id)
                    logger.d(" カラーラベル解除:[${user.name}]")
                    setCount++
                }
            } else {
                // カラーボックス指定の場合、カラーラベルを設定する
                val colorBoxId = mColorBox.colorBoxId
                for (user in users) {
                    // 未設定の場合のみ設定する
                    if (LabelColor.getUserColor(InstanceName.twitter, user.id) == LabelColor.LABEL_COLOR_NONE) {
                        LabelColor.setUserColor(InstanceName.twitter, user.id, colorBoxId)
                        logger.d(" カラーラベル設定:[${user.name}]")
                        setCount++
                    } else {
                        logger.d(" 既に設定済みなので設定しない:[${user.name}]")
                    }
                }
            }

            // A next cursor of 0 or -1 means there are no more pages, so the loop stops; an empty
            // page also stops it even when a cursor came back.
            cursor = users.nextCursor
            if (cursor == -1L || cursor == 0L) {
                break
            }
            val size = users.size
            if (size == 0) {
                break
            }
        }
        // Saving happens once, after all pages, so it is not reached if an API call throws partway
        // through.
        LabelColorRepository(logger).saveUsers()
        return setCount
    }

    suspend fun startAsync(): Int? {
        return FragmentCoroutineUtil.runWithTwitterInstanceFragment(f, "Loading...") { twitter ->
            return@runWithTwitterInstanceFragment doInBackgroundWithInstanceFragment(twitter)
        }
    }
}
