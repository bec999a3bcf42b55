package com.fennoria.login.ui;

import android.view.View;

/**
 * Forwards each click and its view to LoginActivity.onLoginViaBrowserButtonClick, for the captured activity.
 */
public final class LoginViaBrowserButtonClickListener implements View.OnClickListener {
    public final LoginActivity activity;

    public LoginViaBrowserButtonClickListener(LoginActivity loginActivity) {
        this.activity = loginActivity;
    }

    @Override
    public final void onClick(View view) {
        LoginActivity.onLoginViaBrowserButtonClick(this.activity, view);
    }
}
