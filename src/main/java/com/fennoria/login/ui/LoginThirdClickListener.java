package com.fennoria.login.ui;

import android.view.View;

/**
 * Forwards each click and its view to LoginActivity.onThirdViewClick, for the captured activity.
 */
public final class LoginThirdClickListener implements View.OnClickListener {
    public final LoginActivity activity;

    public LoginThirdClickListener(LoginActivity loginActivity) {
        this.activity = loginActivity;
    }

    @Override
    public final void onClick(View view) {
        LoginActivity.onThirdViewClick(this.activity, view);
    }
}
