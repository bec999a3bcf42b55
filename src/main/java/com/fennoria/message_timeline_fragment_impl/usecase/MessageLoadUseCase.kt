/*
 * Loads one page of direct-message events, looks up the users who sent or received them, stores
 * the raw JSON in the database and returns the page and the users together. loadAsync wraps
 * doInBackgroundWithInstanceFragment in runWithTwitterInstanceFragment, which supplies the Twitter
 * client. Paging comes from the DMPager given to the constructor: its count is always sent, and
 * its cursor only when present. The load returns null when the pane is not a DM event pane, when
 * the API gives no list, or when the pager's job is no longer running.
 */
package com.fennoria.message_timeline_fragment_impl.usecase

import com.fennoria.domain.DMPager
import com.fennoria.domain.PaneType
import com.fennoria.domain.TabId
import com.fennoria.message_timeline_fragment_impl.MessageTimelineFragment
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import twitter4j.DirectMessageList
import twitter4j.ResponseList
import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.User

class MessageLoadUseCase(
    private val f: MessageTimelineFragment,
    private val mPaging: DMPager
) {
    private val logger = f.logger

    /**
     * Pairs the fetched page with the user lookup result. userList is null when no ids were
     * collected or the lookup returned null.
     */
    class DMEventsWithUsers(val dmList: DirectMessageList,
                            val userList: ResponseList<User>?)

    @Throws(TwitterException::class)
    fun doInBackgroundWithInstanceFragment(
            twitter: Twitter,
            fragment: MessageTimelineFragment
    ): DMEventsWithUsers? {
        /**
         * Only the TW_DM_EVENT pane fetches. Any other pane type leaves the list null, and the
         * method returns null below.
         */
        val dmThreadList: DirectMessageList? = if (fragment.paneType == PaneType.TW_DM_EVENT) {
            logger.dd("start get dm(events)")
            val newId = fragment.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit(
                "/twitter/DM_EVENT", "getDirectMessages") {
                val cursor = mPaging.cursor
                // A null cursor requests the first page; a non-null cursor continues from an
                // earlier page.
                if (cursor == null) {
                    twitter.getDirectMessages(mPaging.count)
                } else {
                    twitter.getDirectMessages(mPaging.count, cursor)
                }
            }
            newId
        } else {
            null
        }

        if (dmThreadList == null) {
            logger.ww("result is null")
            return null
        }

        /**
         * Checked after the request, so a job cancelled during the network call drops the result
         * before any user lookup or database write.
         */
        if (!fragment.pagerFragmentViewModel.isCurrentJobRunning()) {
            logger.i("task canceled")
            return null
        }

        val dmJsonList = MessageUtil.gatherDMEventJsonList(dmThreadList)

        // 取得 DM の userId 一覧
        val userIdSet: LinkedHashSet<Long> = LinkedHashSet()
        /**
         * Both sides of each message go into a LinkedHashSet, which drops repeats and keeps
         * first-seen order. For example, three messages between accounts 1 and 2 produce a lookup
         * of just [1, 2].
         */
        for (item in dmThreadList) {
            userIdSet.add(item.senderId)
            userIdSet.add(item.recipientId)
        }
        /**
         * An empty page gives an empty set, so no lookup request is made.
         */
        val userListResult: ResponseList<User>? = if (userIdSet.isNotEmpty()) {
            logger.dd("start get users, target user ids[$userIdSet]")
            val lookupUsers = fragment.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(
                null, "lookupUsers") {
                twitter.lookupUsers(*userIdSet.toLongArray())
            }
            lookupUsers?.let {
                for (user in lookupUsers) {
                    logger.dd("user:@" + user.screenName + " (" + user.id + ")")
                }
            }
            lookupUsers
        } else {
            null
        }
        val userJsonList = MessageUtil.gatherUserJsonList(userListResult)


        // DBにRawJSONを保存する
        if (dmThreadList.isNotEmpty()) {
            // Saving needs a tab id. If none can be obtained, the problem is only logged and the
            // page is still returned without being stored.
            val tabId: TabId? = fragment.pagerFragmentViewModel.getTabIdOrCreate()
            if (tabId == null) {
                logger.ee("メッセージなので tabId=null はおかしい")
            } else {
                MessageUtil.saveToDatabase(fragment, fragment.getPaneInfo().tabKey, tabId,
                        dmThreadList,
                        dmJsonList,
                        userListResult,
                        userJsonList)
            }
        }
        /**
         * The page is returned even when it is empty or when saving was skipped.
         */
        return DMEventsWithUsers(dmThreadList, userListResult)
    }

    suspend fun loadAsync(): DMEventsWithUsers? {
        return FragmentCoroutineUtil.runWithTwitterInstanceFragment(f, null) { twitter ->
            doInBackgroundWithInstanceFragment(twitter, f)
        }
    }
}
