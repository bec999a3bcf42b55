/*
 * Forwards a click to ImageViewerActivity.onSaveButtonClick, passing the activity captured at
 * construction and the clicked view, so the listener holds that activity.
 */
package com.fennoria.imageviewer;

import android.view.View;

public final class ImageViewerActivitySaveClickHandler implements View.OnClickListener {
    public final ImageViewerActivity activity;

    public ImageViewerActivitySaveClickHandler(ImageViewerActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View it) {
        ImageViewerActivity.onSaveButtonClick(this.activity, it);
    }
}
