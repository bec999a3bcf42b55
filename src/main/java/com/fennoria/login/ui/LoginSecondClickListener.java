package com.fennoria.login.ui;

import android.view.View;

/**
 * Forwards each click and its view to LoginActivity.onSecondViewClick, for the captured activity.
 */
public final class LoginSecondClickListener implements View.OnClickListener {
    public final LoginActivity activity;

    public LoginSecondClickListener(LoginActivity loginActivity) {
        this.activity = loginActivity;
    }

    @Override
    public final void onClick(View view) {
        LoginActivity.onSecondViewClick(this.activity, view);
    }
}
