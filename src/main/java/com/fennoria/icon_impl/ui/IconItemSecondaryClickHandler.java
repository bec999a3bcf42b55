/*
 * Forwards a click to IconAlertDialogAdapter.onTextClick with the captured position and
 * IconItemImpl; its fields match IconItemClickHandler, but it calls a different static method.
 */
package com.fennoria.icon_impl.ui;

import android.view.View;

import com.fennoria.icon_impl.IconItemImpl;

public final class IconItemSecondaryClickHandler implements View.OnClickListener {
    public final int position;
    public final IconItemImpl item;

    public IconItemSecondaryClickHandler(int position, IconItemImpl item) {
        this.position = position;
        this.item = item;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View it) {
        IconAlertDialogAdapter.onTextClick(this.position, this.item, it);
    }
}
