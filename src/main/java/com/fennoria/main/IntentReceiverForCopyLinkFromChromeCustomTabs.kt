package com.fennoria.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import jp.quasatro.util.TkUtil

/**
 * The Custom Tabs menu item "copy link": the tab's URL (the intent's data) to the clipboard.
 */
class IntentReceiverForCopyLinkFromChromeCustomTabs : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val url = intent.dataString ?: return
        TkUtil.setTextToClipboard(context, url)
        Toast.makeText(context, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
    }
}
