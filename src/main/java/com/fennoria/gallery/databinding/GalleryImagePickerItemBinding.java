/*
 * Inflates and binds a single grid cell layout: a RelativeLayout root holding two ImageViews,
 * checkMark and imageView. bind looks up checkMark first, then imageView, and throws
 * NullPointerException with the resource name of the first one missing.
 */
package com.fennoria.gallery.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennoria.gallery.R;

public final class GalleryImagePickerItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView checkMark;

  @NonNull
  public final ImageView imageView;

  private GalleryImagePickerItemBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView checkMark, @NonNull ImageView imageView) {
    this.rootView = rootView;
    this.checkMark = checkMark;
    this.imageView = imageView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GalleryImagePickerItemBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload inflates with no parent, so the root's own layout parameters are not resolved
    // against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GalleryImagePickerItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching keeps root as the cell's RelativeLayout, and parent is only
    // touched when attachToParent is true.
    View root = inflater.inflate(R.layout.gallery_image_picker_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GalleryImagePickerItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // If checkMark is missing, id still holds R.id.checkMark when the block exits, so imageView is
    // never looked up.
    missingId: {
      id = R.id.checkMark;
      ImageView checkMark = ViewBindings.findChildViewById(rootView, id);
      if (checkMark == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      // The cast expects the cell root to be a RelativeLayout; any other type throws
      // ClassCastException.
      return new GalleryImagePickerItemBinding((RelativeLayout) rootView, checkMark, imageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
