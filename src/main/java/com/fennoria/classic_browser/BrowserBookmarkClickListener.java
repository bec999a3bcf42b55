/*
 * Forwards bookmark view clicks to the static ClassicBrowserActivity.onBookmarkClick handler,
 * passing the activity captured at construction along with the clicked view.
 */
package com.fennoria.classic_browser;

import android.view.View;

public final class BrowserBookmarkClickListener implements View.OnClickListener {
    public final ClassicBrowserActivity activity;

    public BrowserBookmarkClickListener(ClassicBrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        ClassicBrowserActivity.onBookmarkClick(this.activity, view);
    }
}
