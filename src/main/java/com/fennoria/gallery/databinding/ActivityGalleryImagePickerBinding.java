/*
 * Inflates the image picker activity layout and looks up its six required child views into final
 * fields, and fails at once if any of them is absent. Both inflate overloads end in bind, which
 * checks each id in a fixed order inside a labeled block. The first lookup that returns null
 * breaks out with that id still held, and the id's resource name goes into a NullPointerException.
 * If every lookup succeeds, the root LinearLayout is wrapped together with all six views.
 */
package com.fennoria.gallery.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennoria.gallery.R;

public final class ActivityGalleryImagePickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout LinearLayout01;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final LinearLayout mainContent;

  @NonNull
  public final View myListDivider;

  @NonNull
  public final Button okButton;

  @NonNull
  public final Toolbar toolbar1;

  private ActivityGalleryImagePickerBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout LinearLayout01, @NonNull Button cancelButton,
      @NonNull LinearLayout mainContent, @NonNull View myListDivider, @NonNull Button okButton,
      @NonNull Toolbar toolbar1) {
    this.rootView = rootView;
    this.LinearLayout01 = LinearLayout01;
    this.cancelButton = cancelButton;
    this.mainContent = mainContent;
    this.myListDivider = myListDivider;
    this.okButton = okButton;
    this.toolbar1 = toolbar1;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGalleryImagePickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGalleryImagePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false means the inflater returns the layout's own root, not
    // parent, so bind always gets that root; attaching, when asked for, is done by hand on the
    // next lines.
    View root = inflater.inflate(R.layout.activity_gallery_image_picker, parent, false);
    // When attachToParent is true, parent must not be null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGalleryImagePickerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // id is set again before each lookup, so on a break it holds exactly the id that failed. For
    // example, if cancel_button is missing, LinearLayout01 is found first, then id becomes
    // R.id.cancel_button, and that name ends up in the message.
    missingId: {
      id = R.id.LinearLayout01;
      LinearLayout LinearLayout01 = ViewBindings.findChildViewById(rootView, id);
      if (LinearLayout01 == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.mainContent;
      LinearLayout mainContent = ViewBindings.findChildViewById(rootView, id);
      if (mainContent == null) {
        break missingId;
      }

      id = R.id.my_list_divider;
      View myListDivider = ViewBindings.findChildViewById(rootView, id);
      if (myListDivider == null) {
        break missingId;
      }

      id = R.id.ok_button;
      Button okButton = ViewBindings.findChildViewById(rootView, id);
      if (okButton == null) {
        break missingId;
      }

      id = R.id.toolbar1;
      Toolbar toolbar1 = ViewBindings.findChildViewById(rootView, id);
      if (toolbar1 == null) {
        break missingId;
      }

      // The cast expects the layout root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ActivityGalleryImagePickerBinding((LinearLayout) rootView, LinearLayout01,
          cancelButton, mainContent, myListDivider, okButton, toolbar1);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message names
    // the missing view readably.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
