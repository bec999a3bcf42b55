/*
 * Forwards a long click to IconAlertDialogAdapter.onTextLongClick with the captured adapter and
 * position; the adapter comes first here, unlike the click handler's order.
 */
package com.fennoria.icon_impl.ui;

import android.view.View;

public final class IconAdapterLongClickHandler implements View.OnLongClickListener {
    public final IconAlertDialogAdapter adapter;
    public final int position;

    public IconAdapterLongClickHandler(IconAlertDialogAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View it) {
        // Android treats a true return as the long click having been consumed.
        return IconAlertDialogAdapter.onTextLongClick(this.adapter, this.position, it);
    }
}
