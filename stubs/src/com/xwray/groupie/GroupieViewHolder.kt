// Stand-in for the Groupie RecyclerView library (com.github.lisawray.groupie), which is not served
// here: only the members this program calls.
package com.xwray.groupie

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class GroupieViewHolder(val root: View) : RecyclerView.ViewHolder(root)
