/*
 * Binds the navigation drawer layout's nine child views to typed fields so callers can use them
 * without lookups. inflate builds the view tree from the layout resource, optionally adds it to a
 * parent, and then hands the root to bind. bind looks up each view by id in a fixed order and
 * either builds the binding or throws, naming the first id it could not find. The root must be a
 * ConstraintLayout, because bind casts it to one, and getRoot returns that root.
 */
package com.fennoria.main.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennoria.main.R;

public final class FragmentNavigationDrawerBinding implements ViewBinding {
    public final ImageView backgroundImageBackgroundOfProfile;
    public final ImageView backgroundImageBelowProfile;
    public final AppCompatButton pageConfigButton;
    public final View profileDivider;
    public final ImageView profileIcon;
    public final AppCompatTextView profileName;
    public final AppCompatTextView profileScreenName;
    public final TextView supportText;
    public final RecyclerView tabListRecyclerView;
    /**
     * The layout's root, kept private and reached only through getRoot, which returns it typed as
     * ConstraintLayout.
     */
    private final ConstraintLayout rootView;

    /**
     * Private so that bind, after checking that every view exists, is the only way to get an
     * instance; each field is therefore non-null.
     */
    private FragmentNavigationDrawerBinding(
            ConstraintLayout rootView,
            ImageView backgroundImageBackgroundOfProfile,
            ImageView backgroundImageBelowProfile,
            AppCompatButton pageConfigButton,
            View profileDivider,
            ImageView profileIcon,
            AppCompatTextView profileName,
            AppCompatTextView profileScreenName,
            TextView supportText,
            RecyclerView tabListRecyclerView) {
        this.rootView = rootView;
        this.backgroundImageBackgroundOfProfile = backgroundImageBackgroundOfProfile;
        this.backgroundImageBelowProfile = backgroundImageBelowProfile;
        this.pageConfigButton = pageConfigButton;
        this.profileDivider = profileDivider;
        this.profileIcon = profileIcon;
        this.profileName = profileName;
        this.profileScreenName = profileScreenName;
        this.supportText = supportText;
        this.tabListRecyclerView = tabListRecyclerView;
    }

    /**
     * Inflates with no parent, so the root gets no layout params from a container and stays
     * detached.
     */
    public static FragmentNavigationDrawerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentNavigationDrawerBinding inflate(
            LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // False is always passed to the inflater so it returns the layout's own root rather than
        // the parent; a non-null parent is used only to build the root's layout params, and
        // attaching is done by hand below.
        View root = inflater.inflate(R.layout.fragment_navigation_drawer, parent, false);
        if (attachToParent) {
            // A parent is required when attachToParent is true; a null parent here ends in a
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentNavigationDrawerBinding bind(View rootView) {
        // Leaves the block with the id of the first view that is missing.
        int id;
        // Each lookup sets id before searching, so when a break leaves the block, id still holds
        // the view that failed. For example, if profileIcon is absent, the block stops at its
        // fifth lookup with id equal to R.id.profileIcon.
        missingId: {
            id = R.id.background_image_background_of_profile;
            ImageView backgroundImageBackgroundOfProfile = ViewBindings.findChildViewById(rootView, id);
            if (backgroundImageBackgroundOfProfile == null) {
                break missingId;
            }

            id = R.id.background_image_below_profile;
            ImageView backgroundImageBelowProfile = ViewBindings.findChildViewById(rootView, id);
            if (backgroundImageBelowProfile == null) {
                break missingId;
            }

            id = R.id.page_config_button;
            AppCompatButton pageConfigButton = ViewBindings.findChildViewById(rootView, id);
            if (pageConfigButton == null) {
                break missingId;
            }

            id = R.id.profileDivider;
            View profileDivider = ViewBindings.findChildViewById(rootView, id);
            if (profileDivider == null) {
                break missingId;
            }

            id = R.id.profileIcon;
            ImageView profileIcon = ViewBindings.findChildViewById(rootView, id);
            if (profileIcon == null) {
                break missingId;
            }

            id = R.id.profileName;
            AppCompatTextView profileName = ViewBindings.findChildViewById(rootView, id);
            if (profileName == null) {
                break missingId;
            }

            id = R.id.profileScreenName;
            AppCompatTextView profileScreenName = ViewBindings.findChildViewById(rootView, id);
            if (profileScreenName == null) {
                break missingId;
            }

            id = R.id.supportText;
            TextView supportText = ViewBindings.findChildViewById(rootView, id);
            if (supportText == null) {
                break missingId;
            }

            id = R.id.tab_list_recycler_view;
            RecyclerView tabListRecyclerView = ViewBindings.findChildViewById(rootView, id);
            if (tabListRecyclerView == null) {
                break missingId;
            }

            // Reached only when all nine lookups succeed; the cast throws ClassCastException if
            // the root is not a ConstraintLayout.
            return new FragmentNavigationDrawerBinding((ConstraintLayout) rootView,
                    backgroundImageBackgroundOfProfile, backgroundImageBelowProfile,
                    pageConfigButton, profileDivider, profileIcon, profileName, profileScreenName,
                    supportText, tabListRecyclerView);
        }
        // Turns the numeric id into its resource name so the exception message says which view is
        // missing.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }
}
