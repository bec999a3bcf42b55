/*
 * Inflates and binds a single folder list row: a LinearLayout root with a folder name TextView, an
 * ImageView and a photo count TextView. bind looks up folder_name, then imageView, then
 * photo_count, and throws NullPointerException naming the first id that is missing.
 */
package com.fennoria.gallery.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennoria.gallery.R;

public final class ListRowGalleryFolderPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView folderName;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextView photoCount;

  private ListRowGalleryFolderPickerBinding(@NonNull LinearLayout rootView,
      @NonNull TextView folderName, @NonNull ImageView imageView, @NonNull TextView photoCount) {
    this.rootView = rootView;
    this.folderName = folderName;
    this.imageView = imageView;
    this.photoCount = photoCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListRowGalleryFolderPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListRowGalleryFolderPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching means the inflater returns the row root itself, which is what
    // bind needs to cast.
    View root = inflater.inflate(R.layout.list_row_gallery_folder_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListRowGalleryFolderPickerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // For example, if photo_count is absent, folder_name and imageView are found first, id ends as
    // R.id.photo_count, and that name goes into the message.
    missingId: {
      id = R.id.folder_name;
      TextView folderName = ViewBindings.findChildViewById(rootView, id);
      if (folderName == null) {
        break missingId;
      }

      // Lookups are limited to this rootView, so the imageView id being reused in another layout
      // does not interfere here.
      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.photo_count;
      TextView photoCount = ViewBindings.findChildViewById(rootView, id);
      if (photoCount == null) {
        break missingId;
      }

      // The cast expects the row root to be a LinearLayout; any other root type throws
      // ClassCastException.
      return new ListRowGalleryFolderPickerBinding((LinearLayout) rootView, folderName, imageView,
          photoCount);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
