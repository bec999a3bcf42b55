/*
 * Receives the ActivityResult passed to an activity-result callback and hands it to
 * ImageViewerFragment.onActivityResultReceived, together with the fragment captured at
 * construction, so the static method knows which fragment to act on.
 */
package com.fennoria.imageviewer;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

public final class ImageViewerFragmentResultHandler implements ActivityResultCallback<ActivityResult> {
    public final ImageViewerFragment fragment;
    public ImageViewerFragmentResultHandler(ImageViewerFragment fragment) {
        this.fragment = fragment;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(ActivityResult it) {
        ImageViewerFragment.onActivityResultReceived(this.fragment, it);
    }
}
