/*
 * Collects the raw JSON of direct message and user objects and writes a page of messages to
 * storage. The metadata goes to the message data store and the JSON goes to the raw data
 * repository. Only the metadata record count is returned to the caller.
 */
package com.fennoria.pf_message_timeline_fragment_impl.usecase

import com.fennoria.domain.TabId
import com.fennoria.domain.TabKey
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment

import jp.quasatro.util.MyLog

import twitter4j.DirectMessageList
import twitter4j.ResponseList
import twitter4j.TwitterObjectFactory
import twitter4j.User

object MessageUtil {
    fun gatherDMEventJsonList(dmList: DirectMessageList): ArrayList<String> {
        val messageJsonList = ArrayList<String>()
        for (dm in dmList) {
            // Entries follow the order of dmList, so index i of the result belongs to message i.
            messageJsonList.add(TwitterObjectFactory.getRawJSON(dm))
        }
        return messageJsonList
    }

    fun gatherUserJsonList(users: ResponseList<User>?): ArrayList<String> {
        val userJsonList = ArrayList<String>()
        // A null users list gives an empty list instead of failing.
        users?.withIndex()?.forEach {
            userJsonList.add(TwitterObjectFactory.getRawJSON(it.value))
        }
        return userJsonList
    }

    // save
    // DBへ保存
    fun saveToDatabase(
            f: TimelineFragment,
            tabKey: TabKey?,
            tabid: TabId,
            messages: DirectMessageList?,
            dmJsonList: ArrayList<String>,
            users: ResponseList<User>?,
            userJsonList: java.util.ArrayList<String>
    ): Int {
        val startTime = System.currentTimeMillis()
        // When the fragment is no longer alive nothing is written and 0 is returned.
        if (!f.pagerFragmentViewModel.isFragmentAlive) {
            return 0
        }

        val tabAccountId = f.tabAccountId
        var saveDMTabRecordsResult = 0
        if (messages != null) {
            // This count becomes the caller's insertedMessageCount.
            saveDMTabRecordsResult = f.messageDataStore.saveDMTabRecords(tabid, messages, tabAccountId)
            MyLog.ddWithElapsedTime("saved(meta) [$tabKey] tabid=[$tabid][${saveDMTabRecordsResult}records] elapsed[{elapsed}ms]", startTime)
        }

        val startTimeJson = System.currentTimeMillis()
        // The raw JSON is saved even when messages is null, and its record count is only logged,
        // not returned.
        val saveDMRawJsonResult = f.rawDataRepository.saveDMRawJson(messages, dmJsonList, users, userJsonList)
        MyLog.ddWithElapsedTime("saved(json) [$tabKey] tabid=[$tabid][${saveDMRawJsonResult}records] elapsed[{elapsed}ms]", startTimeJson)
        return saveDMTabRecordsResult
    }
}
