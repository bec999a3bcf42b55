/*
 * Holds typed references to the views of the activity_list_edit layout, so callers do not repeat
 * id lookups. Either inflate method creates the layout and then calls bind, and bind can also be
 * given a root that was inflated elsewhere. Bind finds each required child by id and builds an
 * instance only when all of them are present. The root must be a LinearLayout and is returned by
 * getRoot. The public fields reach the two text inputs, the privacy radio group and its two
 * buttons, the labels and the save button.
 */
package com.fennoria.list_edit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fennoria.list_edit.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ActivityListEditBinding implements ViewBinding {
    public final LinearLayout LinearLayout01;
    public final ScrollView ScrollView01;
    public final EditText descriptionEdit;
    public final TextView descriptionText;
    public final TextView listNameText;
    public final EditText nameEdit;
    public final RadioButton privacyPrivate;
    public final RadioButton privacyPublic;
    public final RadioGroup privacyRadiogroup;
    public final TextView privacyText;
    /**
     * Kept private and returned by getRoot; it is the same view that was passed to bind, cast to
     * LinearLayout.
     */
    private final LinearLayout rootView;
    public final Button save;

    /**
     * Private, so instances come only from bind, which has already checked that every argument is
     * non-null.
     */
    private ActivityListEditBinding(LinearLayout rootView, LinearLayout linearLayout01, ScrollView scrollView01, EditText descriptionEdit, TextView descriptionText, TextView listNameText, EditText nameEdit, RadioButton privacyPrivate, RadioButton privacyPublic, RadioGroup privacyRadiogroup, TextView privacyText, Button save) {
        this.rootView = rootView;
        this.LinearLayout01 = linearLayout01;
        this.ScrollView01 = scrollView01;
        this.descriptionEdit = descriptionEdit;
        this.descriptionText = descriptionText;
        this.listNameText = listNameText;
        this.nameEdit = nameEdit;
        this.privacyPrivate = privacyPrivate;
        this.privacyPublic = privacyPublic;
        this.privacyRadiogroup = privacyRadiogroup;
        this.privacyText = privacyText;
        this.save = save;
    }

    /**
     * Looks up the children in a fixed order and stops at the first one that is missing. Before
     * each lookup, id is set to the view being searched for, so a null result skips out of the
     * nested checks with id still naming that view. For example, if name_edit is absent, the
     * exception names name_edit and the views after it are never searched.
     */
    public static ActivityListEditBinding bind(View view) {
        int id = R.id.LinearLayout01;
        LinearLayout linearLayout01 = (LinearLayout) ViewBindings.findChildViewById(view, id);
        if (linearLayout01 != null) {
            id = R.id.ScrollView01;
            ScrollView scrollView01 = (ScrollView) ViewBindings.findChildViewById(view, id);
            if (scrollView01 != null) {
                id = R.id.description_edit;
                EditText descriptionEdit = (EditText) ViewBindings.findChildViewById(view, id);
                if (descriptionEdit != null) {
                    id = R.id.description_text;
                    TextView descriptionText = (TextView) ViewBindings.findChildViewById(view, id);
                    if (descriptionText != null) {
                        id = R.id.list_name_text;
                        TextView listNameText = (TextView) ViewBindings.findChildViewById(view, id);
                        if (listNameText != null) {
                            id = R.id.name_edit;
                            EditText nameEdit = (EditText) ViewBindings.findChildViewById(view, id);
                            if (nameEdit != null) {
                                id = R.id.privacy_private;
                                RadioButton privacyPrivate = (RadioButton) ViewBindings.findChildViewById(view, id);
                                if (privacyPrivate != null) {
                                    id = R.id.privacy_public;
                                    RadioButton privacyPublic = (RadioButton) ViewBindings.findChildViewById(view, id);
                                    if (privacyPublic != null) {
                                        id = R.id.privacy_radiogroup;
                                        RadioGroup privacyRadiogroup = (RadioGroup) ViewBindings.findChildViewById(view, id);
                                        if (privacyRadiogroup != null) {
                                            id = R.id.privacy_text;
                                            TextView privacyText = (TextView) ViewBindings.findChildViewById(view, id);
                                            if (privacyText != null) {
                                                id = R.id.save;
                                                Button save = (Button) ViewBindings.findChildViewById(view, id);
                                                if (save != null) {
                                                    // Casting view to LinearLayout means a root of any
                                                    // other type fails here with a ClassCastException,
                                                    // even after every child was found.
                                                    return new ActivityListEditBinding((LinearLayout) view, linearLayout01, scrollView01, descriptionEdit, descriptionText, listNameText, nameEdit, privacyPrivate, privacyPublic, privacyRadiogroup, privacyText, save);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null; getResourceName turns the numeric id into its
        // readable resource name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    /**
     * Inflates with no parent and no attachment, so the root stands alone until the caller adds it
     * somewhere.
     */
    public static ActivityListEditBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static ActivityListEditBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        // Attachment is always passed as false so that inflate returns the layout's own root
        // rather than the parent. Attaching is done by hand below, so viewGroup must be non-null
        // whenever attachToParent is true.
        View root = layoutInflater.inflate(R.layout.activity_list_edit, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(root);
        }
        return bind(root);
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }
}
