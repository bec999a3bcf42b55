/*
 * Ties one remote message entry to a click. Each click calls LoginActivity.onRemoteMessageClick
 * with the entry and activity captured at construction plus the clicked view, so separate
 * listeners can serve separate entries.
 */
package com.fennoria.login.ui;

import android.view.View;

import com.fennoria.shared_core.domain.RemoteMessage;

public final class RemoteMessageClickListener implements View.OnClickListener {
    public final RemoteMessage.RemoteMessageEntry entry;
    public final LoginActivity activity;

    public RemoteMessageClickListener(RemoteMessage.RemoteMessageEntry remoteMessageEntry, LoginActivity loginActivity) {
        this.entry = remoteMessageEntry;
        this.activity = loginActivity;
    }

    @Override
    public final void onClick(View view) {
        LoginActivity.onRemoteMessageClick(this.entry, this.activity, view);
    }
}
