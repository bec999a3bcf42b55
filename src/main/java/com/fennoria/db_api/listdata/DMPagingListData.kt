package com.fennoria.db_api.listdata

import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.DMPager

import org.json.JSONException
import org.json.JSONObject

/**
 * DM "load more" row. It is stored as a tab record whose record_data holds the page size and
 * cursor as JSON.
 */
class DMPagingListData(val paging: DMPager) : ListData(Type.DM_PAGER, -1L) {

    override val recordData: String
        get() = JSONObject().put("count", paging.count).put("cursor", paging.cursor).toString()

    companion object {
        /**
         * The pager of the first record, or null when there is none or its data does not parse.
         */
        fun loadRecordData(tabRecords: List<TabRecord>): DMPagingListData? {
            val record = tabRecords.firstOrNull() ?: return null
            return try {
                val json = JSONObject(record.recordData ?: return null)
                val paging = DMPager(json.getInt("count"))
                paging.cursor = if (json.isNull("cursor")) null else json.getString("cursor")
                DMPagingListData(paging).also { it.recordId = record.rid }
            } catch (e: JSONException) {
                null
            }
        }
    }
}
