/*
 * Collects the did values of up to n rows of type STATUS or DM from a list of tab records,
 * starting at startIndex and skipping every other row type.
 */
package com.fennoria.timeline_fragment_impl.util

import com.fennoria.db_api.model.TabRecordBase
import com.fennoria.domain.RowType

object DBLoaderUtil {
    fun getDidOfFirstNItem(
        tabRecords: List<TabRecordBase>,
        startIndex: Int,
        n: Int
    ): ArrayList<Long> {
        val dids = ArrayList<Long>()
        var validCounter = 0
        for (index in startIndex until tabRecords.size) {
            val tabRecord = tabRecords[index]
            if (tabRecord.rowType == RowType.STATUS || tabRecord.rowType == RowType.DM) {
                validCounter++
                dids.add(tabRecord.did)
            }
            // The check runs after each record, so n of 0 or less still looks at the first record
            // and keeps its did if it matches. With n=2, the loop stops right after the second
            // match.
            if (validCounter >= n) {
                break
            }
        }
        return dids
    }

}
