/*
 * Forwards each click to the static ListEditActivity.onSaveClick, along with the activity captured
 * at construction and the clicked view.
 */
package com.fennoria.list_edit;

import android.view.View;

public final class ListEditClickListener implements View.OnClickListener {
    public final ListEditActivity activity;

    public ListEditClickListener(ListEditActivity listEditActivity) {
        this.activity = listEditActivity;
    }

    @Override
    public final void onClick(View view) {
        ListEditActivity.onSaveClick(this.activity, view);
    }
}
