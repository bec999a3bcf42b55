package com.fennoria.login.ui;

import android.view.View;

/**
 * Forwards each click and its view to LoginActivity.onLoginButtonClick, for the captured activity.
 */
public final class LoginButtonClickListener implements View.OnClickListener {
    public final LoginActivity activity;

    public LoginButtonClickListener(LoginActivity loginActivity) {
        this.activity = loginActivity;
    }

    @Override
    public final void onClick(View view) {
        LoginActivity.onLoginButtonClick(this.activity, view);
    }
}
