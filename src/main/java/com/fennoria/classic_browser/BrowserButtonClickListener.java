/*
 * Routes button clicks to the static ClassicBrowserActivity.onButtonClick handler, supplying the
 * activity held since construction and the clicked view.
 */
package com.fennoria.classic_browser;

import android.view.View;

public final class BrowserButtonClickListener implements View.OnClickListener {
    public final ClassicBrowserActivity activity;

    public BrowserButtonClickListener(ClassicBrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        ClassicBrowserActivity.onButtonClick(this.activity, view);
    }
}
