package com.fennoria.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The Custom Tabs menu item "open in browser": the tab's URL (the intent's data) in an external
 * browser.
 */
class IntentReceiverForShareFromChromeCustomTabs : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val uri = intent.data ?: return
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
