/*
 * Captures a confirmed flag, an index and a WebView for a dialog button callback, then passes them
 * to ClassicBrowserActivity.onDialogClick together with the dialog and the pressed button.
 */
package com.fennoria.classic_browser;

import android.content.DialogInterface;
import android.webkit.WebView;

public final class BrowserDialogClickListener implements DialogInterface.OnClickListener {
    public final ClassicBrowserActivity activity;
    public final boolean confirmed;
    public final int index;
    public final WebView webView;

    public BrowserDialogClickListener(boolean confirmed, ClassicBrowserActivity activity, int index, WebView webView) {
        this.confirmed = confirmed;
        this.activity = activity;
        this.index = index;
        this.webView = webView;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        ClassicBrowserActivity.onDialogClick(this.confirmed, this.activity, this.index, this.webView, dialogInterface, which);
    }
}
