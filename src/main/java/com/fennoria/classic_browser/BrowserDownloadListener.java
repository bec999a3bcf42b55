/*
 * Relays WebView download requests to ClassicBrowserActivity.onWebViewDownloadStart unchanged:
 * URL, user agent, Content-Disposition header, MIME type and content length, plus the activity
 * held since construction.
 */
package com.fennoria.classic_browser;

import android.webkit.DownloadListener;

public final class BrowserDownloadListener implements DownloadListener {
    public final ClassicBrowserActivity activity;

    public BrowserDownloadListener(ClassicBrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        ClassicBrowserActivity.onWebViewDownloadStart(this.activity, url, userAgent, contentDisposition, mimeType, contentLength);
    }
}
