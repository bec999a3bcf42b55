/*
 * Predicate that is true only for USER rows whose id equals targetUserId; status and other row
 * types never match.
 */
package com.fennoria.timeline_fragment_impl.timeline

import com.fennoria.db_api.listdata.ListData

internal class UserIdFilter(private val targetUserId: Long?) :
    (ListData) -> Boolean {
    override fun invoke(it: ListData): Boolean {
        return when (it.type) {
            ListData.Type.USER -> it.id == targetUserId
            else -> false
        }
    }
}
