/*
 * Holds the views of the text selector layout, found by id once so callers reach them as fields.
 * inflate creates the layout and passes it to bind, which looks up each required child in order
 * and fails on the first one missing. getRoot returns the LinearLayout given to bind.
 */
package com.fennoria.main.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennoria.main.R;

/**
 * Binding for R.layout.activity_text_selector: the text to pick from and its three buttons.
 */
public final class ActivityTextSelectorBinding implements ViewBinding {
    public final EditText text;
    public final Button muteButton;
    public final Button searchButton;
    public final Button copyButton;
    private final LinearLayout rootView;

    private ActivityTextSelectorBinding(LinearLayout rootView, EditText text, Button muteButton, Button searchButton, Button copyButton) {
        this.rootView = rootView;
        this.text = text;
        this.muteButton = muteButton;
        this.searchButton = searchButton;
        this.copyButton = copyButton;
    }

    /**
     * No parent is given and nothing is attached, so the caller must add getRoot() to a window or
     * view itself.
     */
    public static ActivityTextSelectorBinding inflate(LayoutInflater inflater) {
        return bind(inflater.inflate(R.layout.activity_text_selector, null, false));
    }

    public static ActivityTextSelectorBinding bind(View rootView) {
        int id;
        // id keeps the id being looked up, so after a break it names the view that was not found.
        missingId: {
            id = R.id.text;
            EditText text = ViewBindings.findChildViewById(rootView, id);
            if (text == null) {
                break missingId;
            }
            id = R.id.mute_button;
            Button muteButton = ViewBindings.findChildViewById(rootView, id);
            if (muteButton == null) {
                break missingId;
            }
            id = R.id.search_button;
            Button searchButton = ViewBindings.findChildViewById(rootView, id);
            if (searchButton == null) {
                break missingId;
            }
            id = R.id.copy_button;
            Button copyButton = ViewBindings.findChildViewById(rootView, id);
            if (copyButton == null) {
                break missingId;
            }
            // The root is cast to LinearLayout; a root of any other type throws
            // ClassCastException.
            return new ActivityTextSelectorBinding((LinearLayout) rootView, text, muteButton, searchButton, copyButton);
        }
        // The error names the missing view by its resource name rather than its number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }
}
