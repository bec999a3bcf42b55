/*
 * Gives the list_row_fennoria2_timeline row a ViewBinding that keeps its FrameLayout root and
 * nothing else. inflate inflates without attaching, adds the root to parent on request, then wraps
 * it through bind.
 */
package com.fennoria.timeline_renderer_impl.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;

import com.fennoria.timeline_renderer_impl.R;

/**
 * Binding of list_row_fennoria2_timeline. Only the root is held: TimelineAdapterViewHolder looks
 * its views up by id, the same ids in both row layouts.
 */
public final class ListRowFennoria2TimelineBinding implements ViewBinding {
    private final FrameLayout rootView;

    private ListRowFennoria2TimelineBinding(FrameLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ListRowFennoria2TimelineBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The false flag makes inflate return the inflated row root, not parent, so the cast in
        // bind holds.
        View root = inflater.inflate(R.layout.list_row_fennoria2_timeline, parent, false);
        if (attachToParent) {
            // When attachToParent is true, parent must not be null.
            parent.addView(root);
        }
        return bind(root);
    }

    public static ListRowFennoria2TimelineBinding bind(View rootView) {
        // A root that is not a FrameLayout fails here with ClassCastException. Because no views
        // are looked up, any FrameLayout passes.
        return new ListRowFennoria2TimelineBinding((FrameLayout) rootView);
    }
}
