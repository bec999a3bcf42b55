/*
 * Receives an activity result and hands it, with the OAuth2Activity captured at construction, to
 * the static OAuth2Activity.handleActivityResult, which does all of the processing.
 */
package com.fennoria.login.ui;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

public final class OAuth2ActivityResultListener implements ActivityResultCallback<ActivityResult> {
    public final OAuth2Activity activity;

    public OAuth2ActivityResultListener(OAuth2Activity oAuth2Activity) {
        this.activity = oAuth2Activity;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        OAuth2Activity.handleActivityResult(this.activity, result);
    }
}
