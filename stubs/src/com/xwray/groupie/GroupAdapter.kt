// Stand-in for the Groupie RecyclerView library (com.github.lisawray.groupie), which is not served
// here: only the members this program calls.
package com.xwray.groupie

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView adapter over a flat list of [Item]s; the view type of a row is its layout.
 */
class GroupAdapter<VH : GroupieViewHolder> : RecyclerView.Adapter<VH>() {
    private val items = ArrayList<Item<VH>>()
    private var onItemClickListener: OnItemClickListener? = null
    private var onItemLongClickListener: OnItemLongClickListener? = null

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        onItemClickListener = listener
    }

    fun setOnItemLongClickListener(listener: OnItemLongClickListener?) {
        onItemLongClickListener = listener
    }

    @Suppress("UNCHECKED_CAST")
    fun update(newItems: Collection<Item<*>>) {
        items.clear()
        items.addAll(newItems.map { it as Item<VH> })
        notifyDataSetChanged()
    }

    fun getItem(position: Int): Item<VH> = items[position]

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) = items[position].getLayout()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return items.first { it.getLayout() == viewType }.createViewHolder(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        item.bind(holder, position)
        holder.itemView.setOnClickListener { v -> onItemClickListener?.onItemClick(item, v) }
        holder.itemView.setOnLongClickListener { v -> onItemLongClickListener?.onItemLongClick(item, v) ?: false }
    }
}
