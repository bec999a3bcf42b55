/*
 * Binds the main screen's layout to typed fields. inflate builds the view tree from
 * R.layout.activity_main, adds it to a parent if asked, and hands the root to bind. bind looks up
 * each required child by id and either builds the binding or throws, naming the id that is
 * missing. The nested bottom toolbar gets its own binding, built from the view found for it.
 * getRoot returns the same DrawerLayout that bind received.
 */
package com.fennoria.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.fennoria.R;

/**
 * Holds the views of R.layout.activity_main, the main screen. Every field is non-null once built,
 * because bind refuses to build while any of these views is missing.
 */
public final class ActivityMainBinding implements ViewBinding {
    public final RelativeLayout adArea;
    public final LayoutBottomToolbarBinding bottomToolbarLayout;
    public final FrameLayout bottomToolbarWrapper;
    public final DrawerLayout drawerLayout;
    public final View myListDivider;
    public final ViewPager pager;
    public final PagerTabStrip pagerTabStrip;
    /**
     * Private and reached only through getRoot; it is the same object as the public drawerLayout
     * field.
     */
    private final DrawerLayout rootView;

    private ActivityMainBinding(
            DrawerLayout rootView,
            RelativeLayout adArea,
            LayoutBottomToolbarBinding bottomToolbarLayout,
            FrameLayout bottomToolbarWrapper,
            DrawerLayout drawerLayout,
            View myListDivider,
            ViewPager pager,
            PagerTabStrip pagerTabStrip) {
        this.rootView = rootView;
        this.adArea = adArea;
        this.bottomToolbarLayout = bottomToolbarLayout;
        this.bottomToolbarWrapper = bottomToolbarWrapper;
        this.drawerLayout = drawerLayout;
        this.myListDivider = myListDivider;
        this.pager = pager;
        this.pagerTabStrip = pagerTabStrip;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // With no parent, the root's layout_* attributes are not turned into layout params, so a
        // caller that later adds this root to a container gets that container's default params.
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(
            LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Always inflates unattached, so bind gets the layout root rather than the parent.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // parent must be non-null whenever attachToParent is true, or addView throws
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * rootView must be this layout's DrawerLayout root, otherwise the cast below throws
     * ClassCastException. Views are looked up in field order, and only the first missing one is
     * reported.
     */
    public static ActivityMainBinding bind(View rootView) {
        // Leaves the block with the id of the first view that is missing.
        int id;
        missingId: {
            id = R.id.ad_area;
            RelativeLayout adArea = ViewBindings.findChildViewById(rootView, id);
            if (adArea == null) {
                break missingId;
            }

            id = R.id.bottom_toolbar_layout;
            View bottomToolbarLayout = ViewBindings.findChildViewById(rootView, id);
            if (bottomToolbarLayout == null) {
                break missingId;
            }
            // The included toolbar is checked by its own binding, so a view missing inside it
            // fails there, before the ids after it here are looked up.
            LayoutBottomToolbarBinding binding_bottomToolbarLayout = LayoutBottomToolbarBinding.bind(bottomToolbarLayout);

            id = R.id.bottom_toolbar_wrapper;
            FrameLayout bottomToolbarWrapper = ViewBindings.findChildViewById(rootView, id);
            if (bottomToolbarWrapper == null) {
                break missingId;
            }

            // Taken from the root rather than looked up, so it can never be the missing view. A
            // root that is not a DrawerLayout still gets a missing-id error first if ad_area,
            // bottom_toolbar_layout or bottom_toolbar_wrapper is absent.
            DrawerLayout drawerLayout = (DrawerLayout) rootView;

            id = R.id.my_list_divider;
            View myListDivider = ViewBindings.findChildViewById(rootView, id);
            if (myListDivider == null) {
                break missingId;
            }

            id = R.id.pager;
            ViewPager pager = ViewBindings.findChildViewById(rootView, id);
            if (pager == null) {
                break missingId;
            }

            id = R.id.pager_tab_strip;
            PagerTabStrip pagerTabStrip = ViewBindings.findChildViewById(rootView, id);
            if (pagerTabStrip == null) {
                break missingId;
            }

            return new ActivityMainBinding((DrawerLayout) rootView, adArea,
                    binding_bottomToolbarLayout, bottomToolbarWrapper, drawerLayout,
                    myListDivider, pager, pagerTabStrip);
        }
        // id holds the last value set before the break. For example, when only pager is missing,
        // the message names R.id.pager, even though my_list_divider was found just before it.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @Override
    public DrawerLayout getRoot() {
        return rootView;
    }
}
