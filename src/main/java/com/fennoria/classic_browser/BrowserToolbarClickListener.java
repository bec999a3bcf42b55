/*
 * Forwards toolbar clicks to the static ClassicBrowserActivity.onToolbarClick handler, passing the
 * activity captured at construction and the clicked view.
 */
package com.fennoria.classic_browser;

import android.view.View;

public final class BrowserToolbarClickListener implements View.OnClickListener {
    public final ClassicBrowserActivity activity;

    public BrowserToolbarClickListener(ClassicBrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        ClassicBrowserActivity.onToolbarClick(this.activity, view);
    }
}
