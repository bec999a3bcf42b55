/*
 * Forwards each groupie item click to LoginToMastodonActivity.onItemClick with the captured
 * activity, the clicked Item and its view, leaving all handling to the activity.
 */
package com.fennoria.login_mastodon.ui;

import android.view.View;

import com.xwray.groupie.Item;
import com.xwray.groupie.OnItemClickListener;

public final class LoginToMastodonItemClickListener implements OnItemClickListener {
    public final LoginToMastodonActivity activity;

    public LoginToMastodonItemClickListener(LoginToMastodonActivity loginToMastodonActivity) {
        this.activity = loginToMastodonActivity;
    }

    @Override
    public final void onItemClick(Item item, View view) {
        LoginToMastodonActivity.onItemClick(this.activity, item, view);
    }
}
