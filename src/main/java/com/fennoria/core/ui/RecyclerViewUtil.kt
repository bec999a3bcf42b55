package com.fennoria.core.ui

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

object RecyclerViewUtil {
    /**
     * A vertical LinearLayoutManager with fixed-size rows; a null context leaves the list as it is.
     */
    fun setupRecyclerView(recyclerView: RecyclerView, context: Context?) {
        context ?: return
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.setHasFixedSize(true)
    }
}
