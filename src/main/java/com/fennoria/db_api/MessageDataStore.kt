package com.fennoria.db_api

import com.fennoria.db_api.model.MessageThreadTabRecord
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.AccountId
import com.fennoria.domain.TabId

import twitter4j.DirectMessageList

/**
 * Direct messages of the DM tab: one tab record per message, keyed by the other person's user id.
 */
interface MessageDataStore {
    /**
     * Returns the number of messages newly stored; ones already stored are skipped.
     */
    fun saveDMTabRecords(tabId: TabId, messages: DirectMessageList, accountId: AccountId): Int

    /**
     * The messages exchanged with userId, oldest first when fromBottom, else newest first.
     */
    fun getMessageThread(tabId: TabId, userId: Long, fromBottom: Boolean): List<TabRecord>

    /**
     * One row per person, newest thread first.
     */
    fun getMessageThreadList(tabId: TabId): List<MessageThreadTabRecord>
}
