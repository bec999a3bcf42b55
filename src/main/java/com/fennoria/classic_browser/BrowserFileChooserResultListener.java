/*
 * Casts the Object delivered by this raw-typed ActivityResultCallback to Uri and passes it with
 * the activity to onFileChooserResult. A null result passes through as null, and any other type
 * throws ClassCastException.
 */
package com.fennoria.classic_browser;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

public final class BrowserFileChooserResultListener implements ActivityResultCallback {
    public final ClassicBrowserActivity activity;

    public BrowserFileChooserResultListener(ClassicBrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object uri) {
        ClassicBrowserActivity.onFileChooserResult(this.activity, (Uri) uri);
    }
}
