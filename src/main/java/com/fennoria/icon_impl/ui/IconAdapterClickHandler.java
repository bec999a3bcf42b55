/*
 * Forwards a click on the view it is set on to IconAlertDialogAdapter.onTextClickListener, passing
 * the position and adapter captured at construction along with the clicked view.
 */
package com.fennoria.icon_impl.ui;

import android.view.View;

public final class IconAdapterClickHandler implements View.OnClickListener {
    public final int position;
    public final IconAlertDialogAdapter adapter;

    public IconAdapterClickHandler(int position, IconAlertDialogAdapter adapter) {
        this.position = position;
        this.adapter = adapter;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View it) {
        IconAlertDialogAdapter.onTextClickListener(this.position, this.adapter, it);
    }
}
