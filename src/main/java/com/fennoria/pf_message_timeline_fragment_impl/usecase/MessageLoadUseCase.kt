/*
 * Loads one page of direct messages for a message pane, looks up the users taking part, saves both
 * to the database and returns them together. loadAsync runs doInBackgroundWithInstanceFragment
 * through FragmentCoroutineUtil with a Twitter instance. The steps are: fetch the page with
 * DMPager's cursor and count, stop if there is no result or the current job is no longer running,
 * build JSON lists for storage, look up the senders and recipients, and then save. Only the
 * TW_DM_EVENT pane type fetches anything.
 */
package com.fennoria.pf_message_timeline_fragment_impl.usecase

import com.fennoria.domain.DMPager
import com.fennoria.domain.PaneType
import com.fennoria.pf_message_timeline_fragment_impl.MessageTimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil

import twitter4j.DirectMessageList
import twitter4j.ResponseList
import twitter4j.Twitter
import twitter4j.User

class MessageLoadUseCase(private val f: MessageTimelineFragment,
                         private val mPaging: DMPager) {
    /**
     * userList is null when no ids were collected or the lookup returned null.
     */
    class DMEventsWithUsers(val dmList: DirectMessageList, val userList: ResponseList<User>?)
    private val logger = f.logger

    fun doInBackgroundWithInstanceFragment(
            twitter: Twitter,
            fragment: MessageTimelineFragment
    ): DMEventsWithUsers? {
        // Any pane type other than TW_DM_EVENT leaves dmList null, so the method returns null
        // without calling the API.
        val dmList: DirectMessageList? = when (fragment.paneType) {
            PaneType.TW_DM_EVENT -> {
                logger.dd("start get dm(events)")
                fragment.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit(
                    "/twitter/DM_EVENT", "getDirectMessages") {
                    // A null cursor requests the first page; otherwise the request continues from
                    // the stored cursor, and count sets the page size.
                    if (mPaging.cursor == null) {
                        twitter.getDirectMessages(mPaging.count)
                    } else {
                        twitter.getDirectMessages(mPaging.count, mPaging.cursor)
                    }
                } as DirectMessageList?
            }
            else -> null
        }
        if (dmList == null) {
            logger.ww("result is null")
            return null
        }

        // Checked after the network call, so a job that is no longer running stops here before any
        // user lookup or database write.
        if (!fragment.pagerFragmentViewModel.isCurrentJobRunning) {
            logger.i("task canceled")
            return null
        }

        // DB保存用のJSONリストを取得
        val dmEventsJsonListForDB = MessageUtil.gatherDMEventJsonList(dmList)

        // ユーザー情報を取得する
        var userList: ResponseList<User>? = null
        run {
            // The set removes duplicates: for example, three messages between the same two users
            // give two ids and one lookup call.
            val userIdSet: MutableSet<Long> = mutableSetOf()
            for (item in dmList) {
                userIdSet.add(item.senderId)
                userIdSet.add(item.recipientId)
            }
            // The set is empty only when dmList is empty, in which case the user lookup is
            // skipped.
            if (userIdSet.isNotEmpty()) {
                logger.dd("start get users, target user ids[$userIdSet]")
                userList = fragment.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(
                    null, "lookupUsers") {
                    twitter.lookupUsers(*userIdSet.toLongArray())
                } as ResponseList<User>?
                userList?.let {
                    for (item in it) {
                        logger.dd("user:@" + item.screenName + " (" + item.id + ")")
                    }
                }
            }
        }

        // DB保存用のJSONリストを取得
        val userJsonListForDB = MessageUtil.gatherUserJsonList(userList)

        // DB保存
        run {
            // An empty page skips saving but still returns an empty result rather than null.
            if (dmList.isNotEmpty()) {
                val tabId = fragment.pagerFragmentViewModel.tabIdOrCreate
                // When no tab id is available, an error is logged and saving is skipped, but the
                // loaded data is still returned.
                if (tabId == null) {
                    logger.ee("メッセージなので tabId=null はおかしい")
                } else {
                    MessageUtil.saveToDatabase(
                        fragment,
                        fragment.paneInfo.tabKey,
                        tabId,
                        dmList,
                        dmEventsJsonListForDB,
                        userList,
                        userJsonListForDB
                    )
                }
            }
        }

        return DMEventsWithUsers(dmList, userList)
    }

    /**
     * Passes through whatever the background step returned, including null.
     */
    suspend fun loadAsync(): DMEventsWithUsers? {
        val result = FragmentCoroutineUtil.runWithTwitterInstanceFragment(f, null) {
            doInBackgroundWithInstanceFragment(it, f)
        }
        return result
    }
}
