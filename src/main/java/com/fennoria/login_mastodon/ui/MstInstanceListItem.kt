package com.fennoria.login_mastodon.ui

import android.widget.TextView
import com.fennoria.login_mastodon.MstInstanceEntry
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

/**
 * One instance of the picker: its name, and its active users with its short description.
 */
class MstInstanceListItem(val entry: MstInstanceEntry) : Item<GroupieViewHolder>(entry.id.hashCode().toLong()) {
    override fun getLayout() = android.R.layout.simple_list_item_2

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        viewHolder.root.findViewById<TextView>(android.R.id.text1).text = entry.name
        viewHolder.root.findViewById<TextView>(android.R.id.text2).text =
            "${entry.active_users} users  " + (entry.info?.short_description ?: "")
    }
}
