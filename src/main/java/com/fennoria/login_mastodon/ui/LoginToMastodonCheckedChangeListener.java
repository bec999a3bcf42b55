/*
 * Forwards each checked-state change of a compound button to the static
 * LoginToMastodonActivity.onCheckedChanged. It puts the activity captured at construction ahead of
 * the button and its new checked value.
 */
package com.fennoria.login_mastodon.ui;

import android.widget.CompoundButton;

public final class LoginToMastodonCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final LoginToMastodonActivity activity;

    public LoginToMastodonCheckedChangeListener(LoginToMastodonActivity loginToMastodonActivity) {
        this.activity = loginToMastodonActivity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        LoginToMastodonActivity.onCheckedChanged(this.activity, compoundButton, isChecked);
    }
}
