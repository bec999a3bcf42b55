/*
 * Predicate that is true only for STATUS rows whose id equals did; rows of any other type are
 * rejected.
 */
package com.fennoria.timeline_fragment_impl.timeline

import com.fennoria.db_api.listdata.ListData

internal class StatusIdFilterOne(private val did: Long?) :
    (ListData) -> Boolean {
    override fun invoke(it: ListData): Boolean {
        return when (it.type) {
            ListData.Type.STATUS -> (it.id == did)
            else -> false
        }
    }
}
