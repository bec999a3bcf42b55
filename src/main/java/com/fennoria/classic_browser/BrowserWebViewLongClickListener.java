/*
 * Hands long presses to ClassicBrowserActivity.onWebViewLongClick, passing both the WebView
 * captured at construction and the view actually pressed. It returns the handler's boolean so
 * Android knows whether the press was consumed.
 */
package com.fennoria.classic_browser;

import android.view.View;
import android.webkit.WebView;

public final class BrowserWebViewLongClickListener implements View.OnLongClickListener {
    public final ClassicBrowserActivity activity;
    public final WebView webView;

    public BrowserWebViewLongClickListener(WebView webView, ClassicBrowserActivity activity) {
        this.webView = webView;
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View view) {
        return ClassicBrowserActivity.onWebViewLongClick(this.webView, this.activity, view);
    }
}
