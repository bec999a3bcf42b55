/*
 * Configuration a list row adapter reads at event time: an optional image getter for HTML text and
 * an optional set of row callbacks, each of which may be null to ignore that event.
 */
package com.fennoria.lists_timeline_fragment_impl.adapter

import android.text.Html
import android.view.View

import com.fennoria.db_api.listdata.ListData

/**
 * リスト行の設定
 */
class ListsAdapterConfig {

    var mImageGetter: Html.ImageGetter? = null

    var onRowClickListeners: OnRowClickListeners? = null

    data class OnRowClickListeners(
        val onClick: ((ListData, rowId: Int, row: View) -> Unit)? = null,
        val onLongClick: ((ListData, rowId: Int, View) -> Boolean)? = null,
        val onClickThumbnail: ((ListData, rowId: Int) -> Unit)? = null,
        val onLongClickThumbnail: ((ListData, rowId: Int) -> Boolean)? = null,
        val onCheckedChangingListener: ((ListData, row: Int, Boolean, onFailCallback: () -> Unit) -> Unit)? = null,
    )
}
