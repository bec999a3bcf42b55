/*
 * Receives an activity result and passes it, together with the LoginActivity captured at
 * construction, to the static LoginActivity.handleActivityResult, so all handling lives in the
 * activity.
 */
package com.fennoria.login.ui;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

public final class LoginActivityResultListener implements ActivityResultCallback<ActivityResult> {
    public final LoginActivity activity;

    public LoginActivityResultListener(LoginActivity loginActivity) {
        this.activity = loginActivity;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        LoginActivity.handleActivityResult(this.activity, result);
    }
}
