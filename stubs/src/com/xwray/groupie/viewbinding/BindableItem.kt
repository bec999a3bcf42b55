// Stand-in for the Groupie RecyclerView library (com.github.lisawray.groupie), which is not served
// here: only the members this program calls.
package com.xwray.groupie.viewbinding

import android.view.View
import androidx.viewbinding.ViewBinding
import com.xwray.groupie.Item

/**
 * An [Item] whose views come from a ViewBinding of its layout.
 */
abstract class BindableItem<T : ViewBinding>(id: Long = 0L) : Item<GroupieViewHolder<T>>(id) {
    abstract fun bind(viewBinding: T, position: Int)

    protected abstract fun initializeViewBinding(view: View): T

    override fun bind(viewHolder: GroupieViewHolder<T>, position: Int) = bind(viewHolder.binding, position)

    override fun createViewHolder(itemView: View) = GroupieViewHolder(initializeViewBinding(itemView))
}
