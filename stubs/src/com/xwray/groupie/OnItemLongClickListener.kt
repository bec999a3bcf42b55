// Stand-in for the Groupie RecyclerView library (com.github.lisawray.groupie), which is not served
// here: only the members this program calls.
package com.xwray.groupie

import android.view.View

fun interface OnItemLongClickListener {
    fun onItemLongClick(item: Item<*>, view: View): Boolean
}
