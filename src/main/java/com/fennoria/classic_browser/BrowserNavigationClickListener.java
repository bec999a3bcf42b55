/*
 * Routes navigation clicks to the static ClassicBrowserActivity.onNavigationClick handler,
 * supplying the activity held since construction and the view that was clicked.
 */
package com.fennoria.classic_browser;

import android.view.View;

public final class BrowserNavigationClickListener implements View.OnClickListener {
    public final ClassicBrowserActivity activity;

    public BrowserNavigationClickListener(ClassicBrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        ClassicBrowserActivity.onNavigationClick(this.activity, view);
    }
}
