/*
 * Forwards menu view clicks to the static ClassicBrowserActivity.onMenuClick handler, passing the
 * activity captured at construction and the clicked view.
 */
package com.fennoria.classic_browser;

import android.view.View;

public final class BrowserMenuClickListener implements View.OnClickListener {
    public final ClassicBrowserActivity activity;

    public BrowserMenuClickListener(ClassicBrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        ClassicBrowserActivity.onMenuClick(this.activity, view);
    }
}
