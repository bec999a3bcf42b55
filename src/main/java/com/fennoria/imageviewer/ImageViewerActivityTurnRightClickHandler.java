/*
 * Forwards a click to ImageViewerActivity.onTurnRightButtonClick, passing the activity captured at
 * construction and the clicked view, so the listener holds that activity.
 */
package com.fennoria.imageviewer;

import android.view.View;

public final class ImageViewerActivityTurnRightClickHandler implements View.OnClickListener {
    public final ImageViewerActivity activity;

    public ImageViewerActivityTurnRightClickHandler(ImageViewerActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View it) {
        ImageViewerActivity.onTurnRightButtonClick(this.activity, it);
    }
}
