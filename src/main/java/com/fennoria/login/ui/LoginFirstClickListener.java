package com.fennoria.login.ui;

import android.view.View;

/**
 * Forwards each click and its view to LoginActivity.onFirstViewClick, for the captured activity.
 */
public final class LoginFirstClickListener implements View.OnClickListener {
    public final LoginActivity activity;

    public LoginFirstClickListener(LoginActivity loginActivity) {
        this.activity = loginActivity;
    }

    @Override
    public final void onClick(View view) {
        LoginActivity.onFirstViewClick(this.activity, view);
    }
}
