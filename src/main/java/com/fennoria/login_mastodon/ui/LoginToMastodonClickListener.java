/*
 * Forwards each click to the static LoginToMastodonActivity.onButtonClick, passing the activity
 * captured at construction and the clicked view.
 */
package com.fennoria.login_mastodon.ui;

import android.view.View;

public final class LoginToMastodonClickListener implements View.OnClickListener {
    public final LoginToMastodonActivity activity;

    public LoginToMastodonClickListener(LoginToMastodonActivity loginToMastodonActivity) {
        this.activity = loginToMastodonActivity;
    }

    @Override
    public final void onClick(View view) {
        LoginToMastodonActivity.onButtonClick(this.activity, view);
    }
}
