/*
 * Hands a dialog click to the builder's static handler, passing along the builder captured at
 * construction, the dialog, and the which value that identifies the pressed button or item.
 */
package com.fennoria.icon_impl;

import android.content.DialogInterface;

public final class IconDialogButtonClickListener implements DialogInterface.OnClickListener {
    public final IconAlertDialogBuilderImpl builder;

    public IconDialogButtonClickListener(IconAlertDialogBuilderImpl builder) {
        this.builder = builder;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        IconAlertDialogBuilderImpl.onDialogButtonClick(builder, dialogInterface, which);
    }
}
