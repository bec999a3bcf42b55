/*
 * Forwards a click to IconAlertDialogAdapter.onSubMenuIconClick with the position and IconItemImpl
 * captured at construction, so each listener keeps its own item.
 */
package com.fennoria.icon_impl.ui;

import android.view.View;

import com.fennoria.icon_impl.IconItemImpl;

public final class IconItemClickHandler implements View.OnClickListener {
    public final int position;
    public final IconItemImpl item;

    public IconItemClickHandler(int position, IconItemImpl item) {
        this.position = position;
        this.item = item;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View it) {
        IconAlertDialogAdapter.onSubMenuIconClick(this.position, this.item, it);
    }
}
