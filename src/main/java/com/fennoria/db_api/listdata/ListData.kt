package com.fennoria.db_api.listdata

/**
 * One row of a timeline list. id is the id of the row's data (-1 for rows such as pagers that
 * stand for none), recordId the tab_record row it was stored as (-1 when not stored).
 */
open class ListData(val type: Type, val id: Long) {

    enum class Type {
        STATUS,
        MST_STATUS,
        MST_NOTIFICATION,
        MST_PAGER,
        USER,
        MST_USER,
        RETWEETER,
        CURSOR,
        PAGE,
        PAGER,
        TOKEN_PAGER,
        SEARCH_NEXT_QUERY,
        SEARCH_AROUND_TWEETS_PAGER,
        ONE_STATUS_LOADER,
        FUNCTION_BUTTON,
        SIMPLE_LABEL,
        DUMMY_SPACER,
        DM_EVENT,
        DM_EVENT_THREAD_DATA,
        DM_EVENT_THREAD_LIST,
        DM_PAGER,
        LIST,
        TREND,
    }

    enum class ReadStatus {
        Read,
        Unread,
    }

    var recordId: Long = -1L

    /**
     * What the row keeps in tab_record.record_data; null for rows that keep nothing there.
     */
    open val recordData: String?
        get() = null

    var readStatus = ReadStatus.Unread

    /**
     * For pager rows: a load started from this row is running.
     */
    var pagerLoading = false

    var indentLevel = 0

    /**
     * Chosen in a multi-select screen.
     */
    var selected = false

    fun <T : ListData> castAs(clazz: Class<T>): T = clazz.cast(this)!!

    inline fun <reified T : ListData> castAs(): T = this as T
}
