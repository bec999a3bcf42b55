/*
 * Passes each list item click to a static handler on IconAlertDialogBuilderImpl, together with the
 * DialogInterface.OnClickListener captured at construction and the adapter view, row view,
 * position and row id.
 */
package com.fennoria.icon_impl;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

public final class IconDialogItemClickListener implements AdapterView.OnItemClickListener {
    public final DialogInterface.OnClickListener listener;

    public IconDialogItemClickListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        IconAlertDialogBuilderImpl.onDialogItemClick(listener, adapterView, view, position, id);
    }
}
