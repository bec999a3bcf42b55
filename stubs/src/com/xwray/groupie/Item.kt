// Stand-in for the Groupie RecyclerView library (com.github.lisawray.groupie), which is not served
// here: only the members this program calls.
package com.xwray.groupie

import android.view.View

/**
 * One row of a [GroupAdapter]: its layout, its view holder and how it fills the views.
 */
abstract class Item<VH : GroupieViewHolder>(private val id: Long = 0L) {
    open fun getId(): Long = id

    abstract fun getLayout(): Int

    abstract fun bind(viewHolder: VH, position: Int)

    @Suppress("UNCHECKED_CAST")
    open fun createViewHolder(itemView: View): VH = GroupieViewHolder(itemView) as VH
}
