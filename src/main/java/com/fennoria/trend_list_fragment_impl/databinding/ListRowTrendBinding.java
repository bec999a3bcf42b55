/*
 * View binding for one trend row. inflate builds the row from its layout, adds it to the parent
 * only on request, and passes the root to the private constructor. The constructor looks up four
 * children by id through find, so a binding exists only for a complete row: the first missing
 * child aborts construction.
 */
package com.fennoria.trend_list_fragment_impl.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennoria.trend_list_fragment_impl.R;

/**
 * Holds the views of R.layout.list_row_trend, one trend row. bind throws when one of them is
 * missing.
 */
public final class ListRowTrendBinding implements ViewBinding {
    private final FrameLayout rootView;
    public final TextView nameText;
    public final TextView tweetCountText;
    public final View myListDivider;
    public final View virtualRow;

    private ListRowTrendBinding(FrameLayout rootView) {
        this.rootView = rootView;
        nameText = find(rootView, R.id.name_text);
        tweetCountText = find(rootView, R.id.tweet_count_text);
        myListDivider = find(rootView, R.id.my_list_divider);
        virtualRow = find(rootView, R.id.virtual_row);
    }

    /**
     * Generic over the result, so each field assignment infers its own view class. The id's
     * resource name in the message tells which child the layout lacks.
     */
    private static <T extends View> T find(View rootView, int id) {
        T view = ViewBindings.findChildViewById(rootView, id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        return view;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ListRowTrendBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // With attachToRoot false, inflate returns the row itself rather than the parent, which
        // lets the cast below work. Attaching then happens through addView.
        View root = inflater.inflate(R.layout.list_row_trend, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new ListRowTrendBinding((FrameLayout) root);
    }
}
