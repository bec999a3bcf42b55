/*
 * Holds typed references to the views of the activity_image_viewer layout: a ConstraintLayout
 * root, a pager, its page indicator, a footer toolbar and six image buttons. Both inflate
 * overloads create the layout and then delegate to bind. bind looks up every required view by id
 * in a fixed order. If any one is absent, it throws a NullPointerException naming the first
 * missing view, so the binding is built only when all nine views exist.
 */
package com.fennoria.imageviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennoria.common.ui.view.MyViewPager;
import com.fennoria.imageviewer.R;
import com.fennoria.imageviewer.ui.MyCirclePageIndicator;

public final class ActivityImageViewerBinding implements ViewBinding {
    /**
     * Kept private; callers reach the root through getRoot, which narrows the return type to
     * ConstraintLayout.
     */
    private final ConstraintLayout rootView;
    public final ImageButton editButton;
    public final LinearLayout footerToolbar;
    public final MyCirclePageIndicator indicator;
    public final ImageButton menuButton;
    public final ImageButton openBrowserButton;
    public final MyViewPager pager;
    public final ImageButton saveButton;
    public final ImageButton turnLeftButton;
    public final ImageButton turnRightButton;

    private ActivityImageViewerBinding(ConstraintLayout rootView, ImageButton editButton, LinearLayout footerToolbar, MyCirclePageIndicator indicator, ImageButton menuButton, ImageButton openBrowserButton, MyViewPager pager, ImageButton saveButton, ImageButton turnLeftButton, ImageButton turnRightButton) {
        this.rootView = rootView;
        this.editButton = editButton;
        this.footerToolbar = footerToolbar;
        this.indicator = indicator;
        this.menuButton = menuButton;
        this.openBrowserButton = openBrowserButton;
        this.pager = pager;
        this.saveButton = saveButton;
        this.turnLeftButton = turnLeftButton;
        this.turnRightButton = turnRightButton;
    }

    @Override // androidx.viewbinding.ViewBinding
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static ActivityImageViewerBinding inflate(LayoutInflater inflater) {
        // Inflates with no parent, so no container supplies layout params for the root and the
        // root is not attached.
        return inflate(inflater, null, false);
    }

    public static ActivityImageViewerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false here; passing parent still lets the inflater build layout
        // params for the root, and attaching is done below by hand, so bind receives the same root
        // either way.
        View root = inflater.inflate(R.layout.activity_image_viewer, parent, false);
        if (attachToParent) {
            // parent must be non-null whenever attachToParent is true, or this call throws.
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityImageViewerBinding bind(View rootView) {
        // i always holds the id being looked up, so when a lookup returns null control drops out
        // of the nested ifs with i still naming that view; e.g. if editButton and footerToolbar
        // are found but indicator is not, i ends as R.id.indicator.
        int i = R.id.editButton;
        ImageButton editButton = (ImageButton) ViewBindings.findChildViewById(rootView, i);
        if (editButton != null) {
            i = R.id.footerToolbar;
            LinearLayout footerToolbar = (LinearLayout) ViewBindings.findChildViewById(rootView, i);
            if (footerToolbar != null) {
                i = R.id.indicator;
                MyCirclePageIndicator indicator = (MyCirclePageIndicator) ViewBindings.findChildViewById(rootView, i);
                if (indicator != null) {
                    // The layout id is menu_button while the field is menuButton; renaming either
                    // side must keep this lookup in step.
                    i = R.id.menu_button;
                    ImageButton menuButton = (ImageButton) ViewBindings.findChildViewById(rootView, i);
                    if (menuButton != null) {
                        i = R.id.openBrowserButton;
                        ImageButton openBrowserButton = (ImageButton) ViewBindings.findChildViewById(rootView, i);
                        if (openBrowserButton != null) {
                            i = R.id.pager;
                            MyViewPager pager = (MyViewPager) ViewBindings.findChildViewById(rootView, i);
                            if (pager != null) {
                                i = R.id.saveButton;
                                ImageButton saveButton = (ImageButton) ViewBindings.findChildViewById(rootView, i);
                                if (saveButton != null) {
                                    i = R.id.turnLeftButton;
                                    ImageButton turnLeftButton = (ImageButton) ViewBindings.findChildViewById(rootView, i);
                                    if (turnLeftButton != null) {
                                        i = R.id.turnRightButton;
                                        ImageButton turnRightButton = (ImageButton) ViewBindings.findChildViewById(rootView, i);
                                        if (turnRightButton != null) {
                                            // rootView must itself be a ConstraintLayout, or this
                                            // cast throws ClassCastException even when every child
                                            // was found.
                                            return new ActivityImageViewerBinding((ConstraintLayout) rootView, editButton, footerToolbar, indicator, menuButton, openBrowserButton, pager, saveButton, turnLeftButton, turnRightButton);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when some lookup returned null; the resource name turns the int id into
        // readable text for the exception message.
        String resourceName = rootView.getResources().getResourceName(i);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
