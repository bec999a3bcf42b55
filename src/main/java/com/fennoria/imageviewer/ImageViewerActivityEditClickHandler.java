/*
 * Forwards a click to ImageViewerActivity.onEditButtonClick, passing the activity captured at
 * construction and the clicked view, so the listener holds that activity.
 */
package com.fennoria.imageviewer;

import android.view.View;

public final class ImageViewerActivityEditClickHandler implements View.OnClickListener {
    public final ImageViewerActivity activity;

    public ImageViewerActivityEditClickHandler(ImageViewerActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View it) {
        ImageViewerActivity.onEditButtonClick(this.activity, it);
    }
}
