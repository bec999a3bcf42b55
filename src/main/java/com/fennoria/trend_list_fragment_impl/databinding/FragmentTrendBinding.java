/*
 * Binds the trend page: inflate creates the LinearLayout root, and the constructor looks up the
 * refresh layout, list, compass button and place spinner by id through find. There is no public
 * bind(View), so inflate is the only way to make one.
 */
package com.fennoria.trend_list_fragment_impl.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennoria.trend_list_fragment_impl.R;

/**
 * Holds the views of R.layout.fragment_trend, the trend page. bind throws when one of them is
 * missing.
 */
public final class FragmentTrendBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final SwipeRefreshLayout refresh;
    public final RecyclerView list;
    public final ImageButton compassButton;
    public final Spinner placeSpinner;

    private FragmentTrendBinding(LinearLayout rootView) {
        this.rootView = rootView;
        // The lookups run in field order, so the first missing id is the one named in the
        // exception.
        refresh = find(rootView, R.id.refresh);
        list = find(rootView, R.id.list);
        compassButton = find(rootView, R.id.compass_button);
        placeSpinner = find(rootView, R.id.place_spinner);
    }

    /**
     * T is inferred from the field being assigned. A view of another type passes this method and
     * fails with ClassCastException at the assignment.
     */
    private static <T extends View> T find(View rootView, int id) {
        T view = ViewBindings.findChildViewById(rootView, id);
        if (view == null) {
            // getResourceName supplies the id's full name for the message.
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        return view;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentTrendBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_trend, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // Fails with ClassCastException if the layout's root is not a LinearLayout.
        return new FragmentTrendBinding((LinearLayout) root);
    }
}
