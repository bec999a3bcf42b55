/*
 * Gives typed access to the two child views of the event log dialog's title layout, an icon and a
 * text view. inflate builds the tree, optionally attaches it, and then calls bind. bind finds
 * infoIcon and then title by id and throws if either is absent. The root must be a
 * ConstraintLayout.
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

public final class LayoutEventLogDialogTitleBinding implements ViewBinding {
    public final ImageView infoIcon;
    public final TextView title;
    private final ConstraintLayout rootView;

    private LayoutEventLogDialogTitleBinding(
            ConstraintLayout rootView,
            ImageView infoIcon,
            TextView title) {
        this.rootView = rootView;
        this.infoIcon = infoIcon;
        this.title = title;
    }

    public static LayoutEventLogDialogTitleBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static LayoutEventLogDialogTitleBinding inflate(
            LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The inflater never attaches, so it returns the layout root rather than the parent;
        // attaching happens on the next lines and needs a non-null parent.
        View root = inflater.inflate(R.layout.layout_event_log_dialog_title, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static LayoutEventLogDialogTitleBinding bind(View rootView) {
        // Leaves the block with the id of the first view that is missing.
        int id;
        // If infoIcon is missing, the block exits with id set to R.id.info_icon, so title is never
        // searched and the message names info_icon.
        missingId: {
            id = R.id.info_icon;
            ImageView infoIcon = ViewBindings.findChildViewById(rootView, id);
            if (infoIcon == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            return new LayoutEventLogDialogTitleBinding((ConstraintLayout) rootView, infoIcon,
                    title);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }
}
