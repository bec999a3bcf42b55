/*
 * Routes a click on the cancel button to the activity's static cancel handler, passing along the
 * activity captured at construction and the clicked view.
 */
package com.fennoria.gallery;

import android.view.View;

public final class ImagePickerActivityCancelClickListener implements View.OnClickListener {

    public final GalleryImagePickerActivity activity;

    public ImagePickerActivityCancelClickListener(GalleryImagePickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        GalleryImagePickerActivity.onCancelClick(activity, view);
    }
}
