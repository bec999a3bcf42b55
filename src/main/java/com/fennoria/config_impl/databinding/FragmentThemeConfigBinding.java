/*
 * Binds the views of the fragment_theme_config layout to typed fields, so callers reach them
 * without lookups of their own. Either inflate overload builds the view tree from
 * R.layout.fragment_theme_config and passes its root to bind. bind can also be called directly on
 * a tree that is already inflated. It resolves every required child id in a fixed order and hands
 * the results to the private constructor. The finished object holds only final references, so it
 * keeps the views it found at bind time and is not refreshed if the tree changes later; any
 * missing child stops binding with an exception naming the first absent id.
 */
package com.fennoria.config_impl.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennoria.config_impl.R;

/**
 * Implements ViewBinding, whose contract is getRoot(). Every public field is final and annotated
 * non-null, and bind keeps that true by building no instance while any lookup returns null.
 */
public final class FragmentThemeConfigBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot(); bind passes the same object in as
   * fragmentThemeConfigRoot, so the two fields always hold one view.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button actionbarButton;

  @NonNull
  public final TextView actionbarLabel;

  @NonNull
  public final Button bgButton;

  @NonNull
  public final Button bgGradButton;

  @NonNull
  public final TextView bgGradLabel;

  @NonNull
  public final Button bgMentionButton;

  @NonNull
  public final TextView bgMentionLabel;

  @NonNull
  public final Button bgRtButton;

  @NonNull
  public final TextView bgRtLabel;

  @NonNull
  public final Button bodyButton;

  @NonNull
  public final TextView bodyLabel;

  @NonNull
  public final CheckBox customBgCheck;

  @NonNull
  public final ImageView darkThemeInfoImage;

  @NonNull
  public final TextView darkThemeLabel;

  @NonNull
  public final Spinner darkThemeSpinner;

  @NonNull
  public final Button dateButton;

  @NonNull
  public final TextView dateLabel;

  /**
   * Not looked up by id: bind fills it by casting rootView itself, so it always refers to the same
   * LinearLayout that getRoot() returns.
   */
  @NonNull
  public final LinearLayout fragmentThemeConfigRoot;

  @NonNull
  public final ScrollView fragmentThemeConfigScrollView;

  @NonNull
  public final Button mentionButton;

  @NonNull
  public final TextView mentionLabel;

  @NonNull
  public final ImageButton menuButton;

  /**
   * Typed as plain View, so the layout may put a view of any class under my_list_divider without
   * failing the cast in bind.
   */
  @NonNull
  public final View myListDivider;

  @NonNull
  public final Button mytweetButton;

  @NonNull
  public final TextView mytweetLabel;

  @NonNull
  public final Button okButton;

  @NonNull
  public final LinearLayout previewArea;

  @NonNull
  public final RecyclerView previewList;

  @NonNull
  public final Button readButton;

  @NonNull
  public final TextView readLabel;

  @NonNull
  public final SwipeRefreshLayout refresh;

  @NonNull
  public final Button statusbarButton;

  @NonNull
  public final TextView statusbarLabel;

  @NonNull
  public final Button tabButton;

  @NonNull
  public final TextView tabLabel;

  @NonNull
  public final TextView tabPreview;

  @NonNull
  public final TextView textPreview;

  @NonNull
  public final TextView themeLabel;

  @NonNull
  public final Spinner themeSpinner;

  @NonNull
  public final Button titleButton;

  @NonNull
  public final TextView titleLabel;

  @NonNull
  public final LinearLayout toolbar;

  @NonNull
  public final Button urlButton;

  @NonNull
  public final TextView urlLabel;

  /**
   * Private, so bind is the only way to create an instance; it receives views that bind has
   * already checked for null and only stores them.
   */
  private FragmentThemeConfigBinding(@NonNull LinearLayout rootView,
      @NonNull Button actionbarButton, @NonNull TextView actionbarLabel, @NonNull Button bgButton,
      @NonNull Button bgGradButton, @NonNull TextView bgGradLabel, @NonNull Button bgMentionButton,
      @NonNull TextView bgMentionLabel, @NonNull Button bgRtButton, @NonNull TextView bgRtLabel,
      @NonNull Button bodyButton, @NonNull TextView bodyLabel, @NonNull CheckBox customBgCheck,
      @NonNull ImageView darkThemeInfoImage, @NonNull TextView darkThemeLabel,
      @NonNull Spinner darkThemeSpinner, @NonNull Button dateButton, @NonNull TextView dateLabel,
      @NonNull LinearLayout fragmentThemeConfigRoot,
      @NonNull ScrollView fragmentThemeConfigScrollView, @NonNull Button mentionButton,
      @NonNull TextView mentionLabel, @NonNull ImageButton menuButton,
      @NonNull View myListDivider, @NonNull Button mytweetButton, @NonNull TextView mytweetLabel,
      @NonNull Button okButton, @NonNull LinearLayout previewArea,
      @NonNull RecyclerView previewList, @NonNull Button readButton, @NonNull TextView readLabel,
      @NonNull SwipeRefreshLayout refresh, @NonNull Button statusbarButton,
      @NonNull TextView statusbarLabel, @NonNull Button tabButton, @NonNull TextView tabLabel,
      @NonNull TextView tabPreview, @NonNull TextView textPreview, @NonNull TextView themeLabel,
      @NonNull Spinner themeSpinner, @NonNull Button titleButton, @NonNull TextView titleLabel,
      @NonNull LinearLayout toolbar, @NonNull Button urlButton, @NonNull TextView urlLabel) {
    this.rootView = rootView;
    this.actionbarButton = actionbarButton;
    this.actionbarLabel = actionbarLabel;
    this.bgButton = bgButton;
    this.bgGradButton = bgGradButton;
    this.bgGradLabel = bgGradLabel;
    this.bgMentionButton = bgMentionButton;
    this.bgMentionLabel = bgMentionLabel;
    this.bgRtButton = bgRtButton;
    this.bgRtLabel = bgRtLabel;
    this.bodyButton = bodyButton;
    this.bodyLabel = bodyLabel;
    this.customBgCheck = customBgCheck;
    this.darkThemeInfoImage = darkThemeInfoImage;
    this.darkThemeLabel = darkThemeLabel;
    this.darkThemeSpinner = darkThemeSpinner;
    this.dateButton = dateButton;
    this.dateLabel = dateLabel;
    this.fragmentThemeConfigRoot = fragmentThemeConfigRoot;
    this.fragmentThemeConfigScrollView = fragmentThemeConfigScrollView;
    this.mentionButton = mentionButton;
    this.mentionLabel = mentionLabel;
    this.menuButton = menuButton;
    this.myListDivider = myListDivider;
    this.mytweetButton = mytweetButton;
    this.mytweetLabel = mytweetLabel;
    this.okButton = okButton;
    this.previewArea = previewArea;
    this.previewList = previewList;
    this.readButton = readButton;
    this.readLabel = readLabel;
    this.refresh = refresh;
    this.statusbarButton = statusbarButton;
    this.statusbarLabel = statusbarLabel;
    this.tabButton = tabButton;
    this.tabLabel = tabLabel;
    this.tabPreview = tabPreview;
    this.textPreview = textPreview;
    this.themeLabel = themeLabel;
    this.themeSpinner = themeSpinner;
    this.titleButton = titleButton;
    this.titleLabel = titleLabel;
    this.toolbar = toolbar;
    this.urlButton = urlButton;
    this.urlLabel = urlLabel;
  }

  /**
   * Narrows the ViewBinding return type to LinearLayout, so callers need no cast to use the root's
   * layout methods.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentThemeConfigBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout_ attributes get no container to resolve
    // against and the root stays detached; the caller must add getRoot() to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentThemeConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false to the inflater, even when attachToParent is true. The parent still
    // supplies the root's layout parameters, and the returned view is the layout's own
    // LinearLayout rather than the parent, which keeps the cast in bind valid. Attaching is done
    // separately below.
    View root = inflater.inflate(R.layout.fragment_theme_config, parent, false);
    // With attachToParent true, parent must be non-null, because the root is added to it through
    // addView before binding.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after attaching, so a missing child id throws only after the root is already
    // inside parent.
    return bind(root);
  }

  /**
   * Resolves each required id under rootView one at a time and stops at the first that yields
   * null. The labeled block lets every failure share the single throw placed after it.
   */
  @NonNull
  public static FragmentThemeConfigBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // id is assigned before each lookup so that, when a break leaves the block, it still holds
      // the id that failed. For example, if actionbar_button is found but actionbar_label is not,
      // the second check breaks with id equal to R.id.actionbar_label, and the message names that
      // resource.
      id = R.id.actionbar_button;
      // findChildViewById is generic, so the result is cast to Button at this assignment; a view
      // of another class under this id throws ClassCastException here instead of breaking out as
      // missing.
      Button actionbarButton = ViewBindings.findChildViewById(rootView, id);
      if (actionbarButton == null) {
        break missingId;
      }

      id = R.id.actionbar_label;
      TextView actionbarLabel = ViewBindings.findChildViewById(rootView, id);
      if (actionbarLabel == null) {
        break missingId;
      }

      id = R.id.bg_button;
      Button bgButton = ViewBindings.findChildViewById(rootView, id);
      if (bgButton == null) {
        break missingId;
      }

      id = R.id.bg_grad_button;
      Button bgGradButton = ViewBindings.findChildViewById(rootView, id);
      if (bgGradButton == null) {
        break missingId;
      }

      id = R.id.bg_grad_label;
      TextView bgGradLabel = ViewBindings.findChildViewById(rootView, id);
      if (bgGradLabel == null) {
        break missingId;
      }

      id = R.id.bg_mention_button;
      Button bgMentionButton = ViewBindings.findChildViewById(rootView, id);
      if (bgMentionButton == null) {
        break missingId;
      }

      id = R.id.bg_mention_label;
      TextView bgMentionLabel = ViewBindings.findChildViewById(rootView, id);
      if (bgMentionLabel == null) {
        break missingId;
      }

      id = R.id.bg_rt_button;
      Button bgRtButton = ViewBindings.findChildViewById(rootView, id);
      if (bgRtButton == null) {
        break missingId;
      }

      id = R.id.bg_rt_label;
      TextView bgRtLabel = ViewBindings.findChildViewById(rootView, id);
      if (bgRtLabel == null) {
        break missingId;
      }

      id = R.id.body_button;
      Button bodyButton = ViewBindings.findChildViewById(rootView, id);
      if (bodyButton == null) {
        break missingId;
      }

      id = R.id.body_label;
      TextView bodyLabel = ViewBindings.findChildViewById(rootView, id);
      if (bodyLabel == null) {
        break missingId;
      }

      id = R.id.custom_bg_check;
      CheckBox customBgCheck = ViewBindings.findChildViewById(rootView, id);
      if (customBgCheck == null) {
        break missingId;
      }

      id = R.id.dark_theme_info_image;
      ImageView darkThemeInfoImage = ViewBindings.findChildViewById(rootView, id);
      if (darkThemeInfoImage == null) {
        break missingId;
      }

      id = R.id.dark_theme_label;
      TextView darkThemeLabel = ViewBindings.findChildViewById(rootView, id);
      if (darkThemeLabel == null) {
        break missingId;
      }

      id = R.id.dark_theme_spinner;
      Spinner darkThemeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (darkThemeSpinner == null) {
        break missingId;
      }

      id = R.id.date_button;
      Button dateButton = ViewBindings.findChildViewById(rootView, id);
      if (dateButton == null) {
        break missingId;
      }

      id = R.id.date_label;
      TextView dateLabel = ViewBindings.findChildViewById(rootView, id);
      if (dateLabel == null) {
        break missingId;
      }

      // The root is cast rather than looked up, because findChildViewById searches the children of
      // rootView and not rootView itself. A root that is not a LinearLayout throws
      // ClassCastException here, before the remaining lookups run.
      LinearLayout fragmentThemeConfigRoot = (LinearLayout) rootView;

      // Found by id as a descendant, so it may sit at any depth below the root, not only as a
      // direct child.
      id = R.id.fragment_theme_config_scroll_view;
      ScrollView fragmentThemeConfigScrollView = ViewBindings.findChildViewById(rootView, id);
      if (fragmentThemeConfigScrollView == null) {
        break missingId;
      }

      id = R.id.mention_button;
      Button mentionButton = ViewBindings.findChildViewById(rootView, id);
      if (mentionButton == null) {
        break missingId;
      }

      id = R.id.mention_label;
      TextView mentionLabel = ViewBindings.findChildViewById(rootView, id);
      if (mentionLabel == null) {
        break missingId;
      }

      id = R.id.menu_button;
      ImageButton menuButton = ViewBindings.findChildViewById(rootView, id);
      if (menuButton == null) {
        break missingId;
      }

      id = R.id.my_list_divider;
      View myListDivider = ViewBindings.findChildViewById(rootView, id);
      if (myListDivider == null) {
        break missingId;
      }

      id = R.id.mytweet_button;
      Button mytweetButton = ViewBindings.findChildViewById(rootView, id);
      if (mytweetButton == null) {
        break missingId;
      }

      id = R.id.mytweet_label;
      TextView mytweetLabel = ViewBindings.findChildViewById(rootView, id);
      if (mytweetLabel == null) {
        break missingId;
      }

      id = R.id.ok_button;
      Button okButton = ViewBindings.findChildViewById(rootView, id);
      if (okButton == null) {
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

      id = R.id.read_button;
      Button readButton = ViewBindings.findChildViewById(rootView, id);
      if (readButton == null) {
        break missingId;
      }

      id = R.id.read_label;
      TextView readLabel = ViewBindings.findChildViewById(rootView, id);
      if (readLabel == null) {
        break missingId;
      }

      id = R.id.refresh;
      SwipeRefreshLayout refresh = ViewBindings.findChildViewById(rootView, id);
      if (refresh == null) {
        break missingId;
      }

      id = R.id.statusbar_button;
      Button statusbarButton = ViewBindings.findChildViewById(rootView, id);
      if (statusbarButton == null) {
        break missingId;
      }

      id = R.id.statusbar_label;
      TextView statusbarLabel = ViewBindings.findChildViewById(rootView, id);
      if (statusbarLabel == null) {
        break missingId;
      }

      id = R.id.tab_button;
      Button tabButton = ViewBindings.findChildViewById(rootView, id);
      if (tabButton == null) {
        break missingId;
      }

      id = R.id.tab_label;
      TextView tabLabel = ViewBindings.findChildViewById(rootView, id);
      if (tabLabel == null) {
        break missingId;
      }

      id = R.id.tab_preview;
      TextView tabPreview = ViewBindings.findChildViewById(rootView, id);
      if (tabPreview == null) {
        break missingId;
      }

      id = R.id.text_preview;
      TextView textPreview = ViewBindings.findChildViewById(rootView, id);
      if (textPreview == null) {
        break missingId;
      }

      id = R.id.theme_label;
      TextView themeLabel = ViewBindings.findChildViewById(rootView, id);
      if (themeLabel == null) {
        break missingId;
      }

      id = R.id.theme_spinner;
      Spinner themeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (themeSpinner == null) {
        break missingId;
      }

      id = R.id.title_button;
      Button titleButton = ViewBindings.findChildViewById(rootView, id);
      if (titleButton == null) {
        break missingId;
      }

      id = R.id.title_label;
      TextView titleLabel = ViewBindings.findChildViewById(rootView, id);
      if (titleLabel == null) {
        break missingId;
      }

      id = R.id.toolbar;
      LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.url_button;
      Button urlButton = ViewBindings.findChildViewById(rootView, id);
      if (urlButton == null) {
        break missingId;
      }

      id = R.id.url_label;
      TextView urlLabel = ViewBindings.findChildViewById(rootView, id);
      if (urlLabel == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded, so each argument is non-null. rootView is cast
      // again for the rootView field, which gives it and fragmentThemeConfigRoot the same object.
      return new FragmentThemeConfigBinding((LinearLayout) rootView, actionbarButton, actionbarLabel,
          bgButton, bgGradButton, bgGradLabel, bgMentionButton, bgMentionLabel, bgRtButton,
          bgRtLabel, bodyButton, bodyLabel, customBgCheck, darkThemeInfoImage, darkThemeLabel,
          darkThemeSpinner, dateButton, dateLabel, fragmentThemeConfigRoot,
          fragmentThemeConfigScrollView, mentionButton, mentionLabel, menuButton, myListDivider,
          mytweetButton, mytweetLabel, okButton, previewArea, previewList, readButton, readLabel,
          refresh, statusbarButton, statusbarLabel, tabButton, tabLabel, tabPreview, textPreview,
          themeLabel, themeSpinner, titleButton, titleLabel, toolbar, urlButton, urlLabel);
    }
    // Runs only after a break. getResourceName turns the numeric id into its full resource name in
    // the package:type/entry form, so the message identifies the view by name.
    String missingId = rootView.getResources().getResourceName(id);
    // Nothing is returned on this path, so no partly bound instance ever reaches the caller.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
