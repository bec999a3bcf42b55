/*
 * Gives typed access to the five child views of one event log list row: two icons, two text views
 * and the tweetSelectMark image. inflate creates the row from its layout and passes the root to
 * bind, which checks each id in turn and throws on the first one that is absent. The root here is
 * a RelativeLayout, so getRoot returns that type.
 */
package com.fennoria.main.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennoria.main.R;

public final class LayoutEventLogListItemBinding implements ViewBinding {
    public final ImageView accountIcon;
    public final ImageView eventIcon;
    public final TextView text1;
    public final TextView text2;
    public final ImageView tweetSelectMark;
    /**
     * Root of the row; bind casts the given view to RelativeLayout, so a layout with another root
     * type fails there.
     */
    private final RelativeLayout rootView;

    private LayoutEventLogListItemBinding(
            RelativeLayout rootView,
            ImageView accountIcon,
            ImageView eventIcon,
            TextView text1,
            TextView text2,
            ImageView tweetSelectMark) {
        this.rootView = rootView;
        this.accountIcon = accountIcon;
        this.eventIcon = eventIcon;
        this.text1 = text1;
        this.text2 = text2;
        this.tweetSelectMark = tweetSelectMark;
    }

    public static LayoutEventLogListItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static LayoutEventLogListItemBinding inflate(
            LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // When a list parent is passed in, the row gets layout params suited to that parent while
        // staying detached unless attachToParent is true.
        View root = inflater.inflate(R.layout.layout_event_log_list_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static LayoutEventLogListItemBinding bind(View rootView) {
        // Leaves the block with the id of the first view that is missing.
        int id;
        // Lookups run in the order accountIcon, eventIcon, text1, text2, tweetSelectMark, and the
        // first null stops the search; if text2 and tweetSelectMark are both missing, only text2
        // is reported.
        missingId: {
            id = R.id.accountIcon;
            ImageView accountIcon = ViewBindings.findChildViewById(rootView, id);
            if (accountIcon == null) {
                break missingId;
            }

            id = R.id.eventIcon;
            ImageView eventIcon = ViewBindings.findChildViewById(rootView, id);
            if (eventIcon == null) {
                break missingId;
            }

            id = R.id.text1;
            TextView text1 = ViewBindings.findChildViewById(rootView, id);
            if (text1 == null) {
                break missingId;
            }

            id = R.id.text2;
            TextView text2 = ViewBindings.findChildViewById(rootView, id);
            if (text2 == null) {
                break missingId;
            }

            id = R.id.tweet_select_mark;
            ImageView tweetSelectMark = ViewBindings.findChildViewById(rootView, id);
            if (tweetSelectMark == null) {
                break missingId;
            }

            return new LayoutEventLogListItemBinding((RelativeLayout) rootView, accountIcon,
                    eventIcon, text1, text2, tweetSelectMark);
        }
        // getResourceName is called only on this failure path, turning the saved id into a
        // readable name for the exception.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }
}
