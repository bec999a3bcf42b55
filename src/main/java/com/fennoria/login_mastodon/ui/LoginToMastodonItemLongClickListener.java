/*
 * Forwards each groupie item long click to LoginToMastodonActivity.onItemLongClick and returns its
 * boolean unchanged. That value tells groupie whether the long click was consumed, so the activity
 * method decides it.
 */
package com.fennoria.login_mastodon.ui;

import android.view.View;

import com.xwray.groupie.Item;
import com.xwray.groupie.OnItemLongClickListener;

public final class LoginToMastodonItemLongClickListener implements OnItemLongClickListener {
    public final LoginToMastodonActivity activity;

    public LoginToMastodonItemLongClickListener(LoginToMastodonActivity loginToMastodonActivity) {
        this.activity = loginToMastodonActivity;
    }

    @Override
    public final boolean onItemLongClick(Item item, View view) {
        return LoginToMastodonActivity.onItemLongClick(this.activity, item, view);
    }
}
