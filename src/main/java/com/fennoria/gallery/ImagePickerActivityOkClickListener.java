/*
 * Routes a click on the OK button to the activity's static OK handler, passing along the activity
 * captured at construction and the clicked view.
 */
package com.fennoria.gallery;

import android.view.View;

public final class ImagePickerActivityOkClickListener implements View.OnClickListener {

    public final GalleryImagePickerActivity activity;

    public ImagePickerActivityOkClickListener(GalleryImagePickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        GalleryImagePickerActivity.onOkClick(activity, view);
    }
}
