package com.fennoria.login.ui;

import android.view.View;

/**
 * Forwards each click and its view to LoginActivity.onLoginToMastodonButtonClick, for the captured activity.
 */
public final class LoginToMastodonButtonClickListener implements View.OnClickListener {
    public final LoginActivity activity;

    public LoginToMastodonButtonClickListener(LoginActivity loginActivity) {
        this.activity = loginActivity;
    }

    @Override
    public final void onClick(View view) {
        LoginActivity.onLoginToMastodonButtonClick(this.activity, view);
    }
}
