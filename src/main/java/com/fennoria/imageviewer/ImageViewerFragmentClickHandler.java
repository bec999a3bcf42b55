/*
 * Forwards any click on the view it is set on to ImageViewerFragment.onViewClick, passing the
 * captured fragment and the clicked view.
 */
package com.fennoria.imageviewer;

import android.view.View;

public final class ImageViewerFragmentClickHandler implements View.OnClickListener {
    public final ImageViewerFragment fragment;

    public ImageViewerFragmentClickHandler(ImageViewerFragment fragment) {
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View it) {
        ImageViewerFragment.onViewClick(this.fragment, it);
    }
}
