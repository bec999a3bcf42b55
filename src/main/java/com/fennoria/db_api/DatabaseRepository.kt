package com.fennoria.db_api

import com.fennoria.domain.ScreenName
import com.fennoria.domain.TabId

interface DatabaseRepository {
    /**
     * Deletes the records of the tab whose data id is below lastId; -1 deletes them all.
     */
    fun deleteOldTabRecords(tabId: TabId, lastId: Long)

    /**
     * With a screen name, deletes that user's row; otherwise keeps only the recentCountToKeep most
     * recently updated rows (a default count when null).
     */
    fun deleteOldUserPinnedTweetRecords(screenName: ScreenName? = null, recentCountToKeep: Int? = null)
}
