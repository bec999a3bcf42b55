/*
 * Forwards long presses to ClassicBrowserActivity.onButtonLongClick and returns its result, which
 * tells Android whether the press was consumed so no ordinary click follows.
 */
package com.fennoria.classic_browser;

import android.view.View;

public final class BrowserButtonLongClickListener implements View.OnLongClickListener {
    public final ClassicBrowserActivity activity;

    public BrowserButtonLongClickListener(ClassicBrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View view) {
        return ClassicBrowserActivity.onButtonLongClick(this.activity, view);
    }
}
