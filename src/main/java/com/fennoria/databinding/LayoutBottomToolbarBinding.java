/*
 * Binds the bottom toolbar layout to typed fields. inflate builds the view tree, attaches it to
 * the parent only when asked, and passes it to bind. bind finds the menu button and throws when it
 * is missing.
 */
package com.fennoria.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import com.fennoria.R;

/**
 * Holds the views of R.layout.layout_bottom_toolbar, the bar under the main pager. The root is the
 * LinearLayout that toolbarLinearLayout also names.
 */
public final class LayoutBottomToolbarBinding implements ViewBinding {
    public final ImageButton menuButton;
    public final LinearLayout toolbarLinearLayout;
    private final LinearLayout rootView;

    private LayoutBottomToolbarBinding(LinearLayout rootView, ImageButton menuButton,
            LinearLayout toolbarLinearLayout) {
        this.rootView = rootView;
        this.menuButton = menuButton;
        this.toolbarLinearLayout = toolbarLinearLayout;
    }

    public static LayoutBottomToolbarBinding inflate(LayoutInflater inflater) {
        // With a null parent, the layout_ attributes on the XML root are not applied to the
        // returned view.
        return inflate(inflater, null, false);
    }

    public static LayoutBottomToolbarBinding inflate(
            LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The false flag makes inflate return the root rather than the parent. When attachToParent
        // is true, parent must be non-null.
        View root = inflater.inflate(R.layout.layout_bottom_toolbar, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * rootView must be this layout's LinearLayout root, otherwise the cast below throws
     * ClassCastException.
     */
    public static LayoutBottomToolbarBinding bind(View rootView) {
        int id = R.id.menu_button;
        ImageButton menuButton = rootView.findViewById(id);
        if (menuButton != null) {
            // The root and toolbarLinearLayout are the same view object.
            LinearLayout toolbarLinearLayout = (LinearLayout) rootView;
            return new LayoutBottomToolbarBinding((LinearLayout) rootView, menuButton, toolbarLinearLayout);
        }
        // Converts the numeric id to its resource name, so the message says which view is missing.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }
}
