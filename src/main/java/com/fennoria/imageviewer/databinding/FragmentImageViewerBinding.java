/*
 * Holds typed references to the views of the fragment_image_viewer layout: a RelativeLayout root,
 * a MyImageView, scale and title text views, a video mark image and a progress bar. It follows the
 * same inflate-then-bind steps as the activity binding and throws a NullPointerException naming
 * the first view that is missing.
 */
package com.fennoria.imageviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennoria.imageviewer.R;

import jp.quasatro.ui.MyImageView;

public final class FragmentImageViewerBinding implements ViewBinding {
    private final RelativeLayout rootView;
    public final MyImageView myImageView;
    public final TextView scaleText;
    public final TextView titleText;
    public final ImageView videoMark;
    public final ProgressBar waitBar;

    private FragmentImageViewerBinding(RelativeLayout rootView, MyImageView myImageView, TextView scaleText, TextView titleText, ImageView videoMark, ProgressBar waitBar) {
        this.rootView = rootView;
        this.myImageView = myImageView;
        this.scaleText = scaleText;
        this.titleText = titleText;
        this.videoMark = videoMark;
        this.waitBar = waitBar;
    }

    @Override // androidx.viewbinding.ViewBinding
    public RelativeLayout getRoot() {
        return this.rootView;
    }

    public static FragmentImageViewerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentImageViewerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflates unattached and adds the root to parent only on request; parent must be non-null
        // when attachToParent is true.
        View root = inflater.inflate(R.layout.fragment_image_viewer, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentImageViewerBinding bind(View rootView) {
        // Lookups run in a fixed order, with i tracking the current id; e.g. if myImageView is
        // found but scaleText is not, i ends as R.id.scaleText and the exception names it.
        int i = R.id.myImageView;
        MyImageView myImageView = (MyImageView) ViewBindings.findChildViewById(rootView, i);
        if (myImageView != null) {
            i = R.id.scaleText;
            TextView scaleText = (TextView) ViewBindings.findChildViewById(rootView, i);
            if (scaleText != null) {
                i = R.id.titleText;
                TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, i);
                if (titleText != null) {
                    // The layout id is video_mark while the field is videoMark; renaming either
                    // side must keep this lookup in step.
                    i = R.id.video_mark;
                    ImageView videoMark = (ImageView) ViewBindings.findChildViewById(rootView, i);
                    if (videoMark != null) {
                        i = R.id.waitBar;
                        ProgressBar waitBar = (ProgressBar) ViewBindings.findChildViewById(rootView, i);
                        if (waitBar != null) {
                            // Casts rootView to RelativeLayout, so a root of any other type fails
                            // here.
                            return new FragmentImageViewerBinding((RelativeLayout) rootView, myImageView, scaleText, titleText, videoMark, waitBar);
                        }
                    }
                }
            }
        }
        // Reached only after a failed lookup; getResourceName turns the int id into readable text
        // for the message.
        String resourceName = rootView.getResources().getResourceName(i);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
