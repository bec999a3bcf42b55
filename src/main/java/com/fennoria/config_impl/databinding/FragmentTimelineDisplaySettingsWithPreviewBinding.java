/*
 * Binds five child views of the fragment_timeline_display_settings_with_preview layout, whose root
 * must be a LinearLayout, to typed fields. Both inflate overloads build the tree and pass its root
 * to bind. bind looks up each id in order and either returns a new instance or throws, naming the
 * first missing id.
 */
package com.fennoria.config_impl.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennoria.config_impl.R;

public final class FragmentTimelineDisplaySettingsWithPreviewBinding implements ViewBinding {
  /**
   * Set by bind from the cast root view and returned by getRoot(); this binding keeps no second
   * public field for the root.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View myListDivider;

  @NonNull
  public final LinearLayout previewArea;

  @NonNull
  public final RecyclerView previewList;

  @NonNull
  public final SwipeRefreshLayout refresh;

  @NonNull
  public final TextView textPreview;

  private FragmentTimelineDisplaySettingsWithPreviewBinding(@NonNull LinearLayout rootView,
      @NonNull View myListDivider, @NonNull LinearLayout previewArea,
      @NonNull RecyclerView previewList, @NonNull SwipeRefreshLayout refresh,
      @NonNull TextView textPreview) {
    this.rootView = rootView;
    this.myListDivider = myListDivider;
    this.previewArea = previewArea;
    this.previewList = previewList;
    this.refresh = refresh;
    this.textPreview = textPreview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTimelineDisplaySettingsWithPreviewBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTimelineDisplaySettingsWithPreviewBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false to the inflater so that the returned view is the layout's own root, which bind
    // casts to LinearLayout. Attaching, when asked for, is done by addView, which needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.fragment_timeline_display_settings_with_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTimelineDisplaySettingsWithPreviewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // id is set before each lookup so that a break leaves it naming the view that was absent; a
      // view of the wrong class fails the cast at assignment instead.
      id = R.id.my_list_divider;
      View myListDivider = ViewBindings.findChildViewById(rootView, id);
      if (myListDivider == null) {
        break missingId;
      }

      id = R.id.preview_area;
      LinearLayout previewArea = ViewBindings.findChildViewById(rootView, id);
      if (previewArea == null) {
        break missingId;
      }

      id = R.id.preview_list;
      RecyclerView previewList = ViewBindings.findChildViewById(rootView, id);
      if (previewList == null) {
        break missingId;
      }

      id = R.id.refresh;
      SwipeRefreshLayout refresh = ViewBindings.findChildViewById(rootView, id);
      if (refresh == null) {
        break missingId;
      }

      id = R.id.text_preview;
      TextView textPreview = ViewBindings.findChildViewById(rootView, id);
      if (textPreview == null) {
        break missingId;
      }

      // rootView is cast only here, after all five lookups. A root that is not a LinearLayout,
      // with all children present, therefore throws ClassCastException rather than the
      // missing-view exception.
      return new FragmentTimelineDisplaySettingsWithPreviewBinding((LinearLayout) rootView,
          myListDivider, previewArea, previewList, refresh, textPreview);
    }
    // Turns the failing id into its resource name for the message; no instance is created on this
    // path.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
