/*
 * Performs the same test as StatusIdFilterOne: true only for STATUS rows whose id equals did,
 * false for every other row type.
 */
package com.fennoria.timeline_fragment_impl.timeline

import com.fennoria.db_api.listdata.ListData

internal class StatusIdFilterTwo(private val did: Long?) :
    (ListData) -> Boolean {
    override fun invoke(it: ListData): Boolean {
        return when (it.type) {
            ListData.Type.STATUS -> (it.id == did)
            else -> false
        }
    }
}
