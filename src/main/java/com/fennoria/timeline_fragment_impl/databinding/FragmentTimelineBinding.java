/*
 * Wraps the inflated fragment_timeline layout. inflate builds the view tree, and bind looks up
 * each id once, keeping the views in final fields so callers reach them without further lookups.
 * The root must be a LinearLayout, since bind casts it. All lookups run in the constructor, so a
 * changed layout fails as soon as bind runs rather than when a field is later read.
 */
package com.fennoria.timeline_fragment_impl.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennoria.timeline_fragment_impl.R;

/**
 * Holds the views of R.layout.fragment_timeline, the page of every timeline. bind throws when one
 * of them is missing.
 */
public final class FragmentTimelineBinding implements ViewBinding {
    private final LinearLayout rootView;
    /**
     * One public field per id, each set once in the constructor and non-null once bind returns.
     */
    public final SwipeRefreshLayout refresh;
    public final RecyclerView list;
    public final EditText searchEdit;
    public final Button searchSaveDeleteButton;
    public final ImageButton searchClearButton;
    public final ImageButton searchButton;
    public final ImageButton searchConfigButton;
    public final ImageButton searchSaveToTabButton;
    public final ImageButton searchSaveToTabButtonOnClosed;
    public final ImageButton hashtagButton;
    public final ImageButton userMenuButton;
    public final ImageButton minimizeSearchAreaButton;
    public final ImageButton maximizeSearchAreaButton;
    public final LinearLayout searchAreaOpened;
    public final LinearLayout searchAreaClosed;

    /**
     * Fields are assigned in declaration order. find throws on the first missing id, so the
     * constructor never returns a half-filled binding.
     */
    private FragmentTimelineBinding(LinearLayout rootView) {
        this.rootView = rootView;
        refresh = find(rootView, R.id.refresh);
        list = find(rootView, R.id.list);
        searchEdit = find(rootView, R.id.search_edit);
        searchSaveDeleteButton = find(rootView, R.id.search_save_delete_button);
        searchClearButton = find(rootView, R.id.search_clear_button);
        searchButton = find(rootView, R.id.search_button);
        searchConfigButton = find(rootView, R.id.search_config_button);
        searchSaveToTabButton = find(rootView, R.id.search_save_to_tab_button);
        searchSaveToTabButtonOnClosed = find(rootView, R.id.search_save_to_tab_button_on_closed);
        hashtagButton = find(rootView, R.id.hashtag_button);
        userMenuButton = find(rootView, R.id.user_menu_button);
        minimizeSearchAreaButton = find(rootView, R.id.minimize_search_area_button);
        maximizeSearchAreaButton = find(rootView, R.id.maximize_search_area_button);
        searchAreaOpened = find(rootView, R.id.search_area_opened);
        searchAreaClosed = find(rootView, R.id.search_area_closed);
    }

    /**
     * T is inferred from the field being assigned, so a view of the wrong class fails with a
     * ClassCastException in the constructor. A missing view gives a message with the resource's
     * full name.
     */
    private static <T extends View> T find(View rootView, int id) {
        T view = ViewBindings.findChildViewById(rootView, id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        return view;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentTimelineBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Always inflates unattached, so bind gets the layout's own root. When attachToParent is true
     * the root is added afterwards, and parent must then be non-null.
     */
    public static FragmentTimelineBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_timeline, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentTimelineBinding bind(View rootView) {
        // The cast is unchecked: a root of any other class throws ClassCastException here.
        return new FragmentTimelineBinding((LinearLayout) rootView);
    }
}
