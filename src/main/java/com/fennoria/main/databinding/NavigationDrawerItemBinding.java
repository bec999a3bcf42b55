/*
 * Gives typed access to the three views of one navigation drawer row: an indicator view, the tab
 * icon and its label text. inflate builds the row and passes its root to bind. bind requires all
 * three ids to be found and the root to be a ConstraintLayout, and throws otherwise.
 */
package com.fennoria.main.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennoria.main.R;

public final class NavigationDrawerItemBinding implements ViewBinding {
    /**
     * Declared as a plain View, so a view of any type in the layout with this id satisfies the
     * lookup.
     */
    public final View leftColorLabelIndicator;
    public final ImageView tabIcon;
    public final TextView textView;
    private final ConstraintLayout rootView;

    private NavigationDrawerItemBinding(
            ConstraintLayout rootView,
            View leftColorLabelIndicator,
            ImageView tabIcon,
            TextView textView) {
        this.rootView = rootView;
        this.leftColorLabelIndicator = leftColorLabelIndicator;
        this.tabIcon = tabIcon;
        this.textView = textView;
    }

    /**
     * Shorthand for inflate with no parent and no attaching.
     */
    public static NavigationDrawerItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static NavigationDrawerItemBinding inflate(
            LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.navigation_drawer_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static NavigationDrawerItemBinding bind(View rootView) {
        // Leaves the block with the id of the first view that is missing.
        int id;
        // There are three checks in order, and id is reassigned before each one, so after a break
        // it names the view not found; for example, it is R.id.tabIcon when only the icon is
        // absent.
        missingId: {
            id = R.id.left_color_label_indicator;
            View leftColorLabelIndicator = ViewBindings.findChildViewById(rootView, id);
            if (leftColorLabelIndicator == null) {
                break missingId;
            }

            id = R.id.tabIcon;
            ImageView tabIcon = ViewBindings.findChildViewById(rootView, id);
            if (tabIcon == null) {
                break missingId;
            }

            id = R.id.textView;
            TextView textView = ViewBindings.findChildViewById(rootView, id);
            if (textView == null) {
                break missingId;
            }

            return new NavigationDrawerItemBinding((ConstraintLayout) rootView,
                    leftColorLabelIndicator, tabIcon, textView);
        }
        // Thrown as a NullPointerException with the missing view's resource name appended.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }
}
