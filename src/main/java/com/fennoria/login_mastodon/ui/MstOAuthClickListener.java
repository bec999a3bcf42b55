/*
 * Forwards each click to the static MstOAuthActivity.onButtonClick together with the activity
 * captured at construction and the clicked view.
 */
package com.fennoria.login_mastodon.ui;

import android.view.View;

public final class MstOAuthClickListener implements View.OnClickListener {
    public final MstOAuthActivity activity;

    public MstOAuthClickListener(MstOAuthActivity mstOAuthActivity) {
        this.activity = mstOAuthActivity;
    }

    @Override
    public final void onClick(View view) {
        MstOAuthActivity.onButtonClick(this.activity, view);
    }
}
