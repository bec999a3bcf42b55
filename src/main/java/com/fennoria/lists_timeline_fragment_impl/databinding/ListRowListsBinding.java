/*
 * View binding for one list row. inflate builds the list_row_lists layout and bind wraps an
 * existing view, and both reach the private constructor. The constructor keeps the root as a
 * FrameLayout and fills eleven public final view fields once, so callers reuse the fields instead
 * of searching again.
 */
package com.fennoria.lists_timeline_fragment_impl.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.fennoria.lists_timeline_fragment_impl.R;

/**
 * Binding of list_row_lists: typed handles for the views of one list row. All are found by id
 * at bind time.
 */
public final class ListRowListsBinding implements ViewBinding {
    private final FrameLayout rootView;
    public final View virtualRow;
    public final ImageView thumbImage;
    public final TextView nameLineText;
    public final TextView bodyText;
    public final TextView memberCountLineText;
    public final ImageView addToTabImageView;
    public final View leftLabelColorIndicator;
    public final View statusAreaLeftTopSpace;
    public final View statusAreaLeftBottomSpace;
    public final View dummySpacer;
    public final View myListDivider;

    private ListRowListsBinding(FrameLayout rootView) {
        this.rootView = rootView;
        // findViewById returns null for an id that the inflated layout lacks. No null check is
        // made here, so any field could be null for such a layout.
        virtualRow = rootView.findViewById(R.id.virtual_row);
        thumbImage = rootView.findViewById(R.id.thumb_image);
        nameLineText = rootView.findViewById(R.id.name_line_text);
        bodyText = rootView.findViewById(R.id.body_text);
        memberCountLineText = rootView.findViewById(R.id.member_count_line_text);
        addToTabImageView = rootView.findViewById(R.id.add_to_tab_image_view);
        leftLabelColorIndicator = rootView.findViewById(R.id.left_label_color_indicator);
        statusAreaLeftTopSpace = rootView.findViewById(R.id.status_area_left_top_space);
        statusAreaLeftBottomSpace = rootView.findViewById(R.id.status_area_left_bottom_space);
        dummySpacer = rootView.findViewById(R.id.dummy_spacer);
        myListDivider = rootView.findViewById(R.id.my_list_divider);
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ListRowListsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing parent with attach false lets the layout params come from parent. The view is
        // then added by hand only when asked.
        View root = inflater.inflate(R.layout.list_row_lists, parent, false);
        if (attachToParent) {
            // parent must be non-null when attachToParent is true, or this throws.
            parent.addView(root);
        }
        return bind(root);
    }

    public static ListRowListsBinding bind(View rootView) {
        // The cast throws ClassCastException when the root is not a FrameLayout.
        return new ListRowListsBinding((FrameLayout) rootView);
    }
}
