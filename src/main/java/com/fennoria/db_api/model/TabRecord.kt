package com.fennoria.db_api.model

import com.fennoria.domain.RowType
import com.fennoria.domain.TabId

/**
 * One tab_record row. recordData holds what a pager row needs to resume; targetUserId is the other
 * person of a message row.
 */
class TabRecord(
    val rid: Long,
    val tabId: TabId,
    rowType: RowType,
    did: Long,
    val recordData: String?,
    val targetUserId: Long?,
) : TabRecordBase(rowType, did)
