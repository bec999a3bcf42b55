package com.fennoria.icon_api

import android.graphics.drawable.Drawable
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import jp.quasatro.ui.MyAlertDialog

/**
 * A built icon-list dialog: the dialog and the adapter of its rows. changeIcon sets a row's icon;
 * it comes from the builder, which knows the row type.
 */
class IconAlertDialog(
    private val alertDialog: MyAlertDialog,
    private val adapter: ArrayAdapter<IconItem>?,
    private val changeIcon: (item: IconItem, drawable: Drawable?) -> Unit,
) {
    fun getAlertDialog(): MyAlertDialog = alertDialog

    val window: Window?
        get() = alertDialog.window

    val listView: ListView?
        get() = alertDialog.listView

    fun show(): IconAlertDialog {
        alertDialog.show()
        return this
    }

    fun dismiss() {
        alertDialog.dismiss()
    }

    fun getButton(which: Int): Button = alertDialog.getButton(which)

    /**
     * Redraws the rows after their items changed.
     */
    fun notifyDataSetChanged() {
        adapter?.notifyDataSetChanged()
    }

    /**
     * Replaces the left icon of row index and redraws; an index out of range changes nothing.
     */
    fun changeMenuItemIcon(index: Int, drawable: Drawable?) {
        val adapter = adapter ?: return
        if (index !in 0 until adapter.count) return
        changeIcon(adapter.getItem(index) ?: return, drawable)
        adapter.notifyDataSetChanged()
    }
}
