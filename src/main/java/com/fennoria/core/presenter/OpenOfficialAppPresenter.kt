/*
 * Every public method ends in the same confirmation dialog, and OfficialAppUtil opens the URL only
 * after OK is pressed. The Status variant turns the tweet into its URL, and the compose variant
 * builds a tweet-intent URL. Both then go through the URL method.
 */
package com.fennoria.core.presenter

import android.app.Activity
import android.net.Uri
import com.fennoria.core.R
import com.fennoria.core.util.OfficialAppUtil
import com.fennoria.shared_core.util.TwitterUrlUtil
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger
import twitter4j.Status

/**
 * Asks first, then opens a tweet, a URL or the composer in the official Twitter client (else the
 * browser).
 */
class OpenOfficialAppPresenter(private val activity: Activity, private val logger: MyLogger) {

    fun openTwitterAppWithConfirm(status: Status) {
        // If no URL can be made for the status, the method returns without showing a dialog.
        openTwitterAppWithConfirm(TwitterUrlUtil.makeStatusUrl(status) ?: return)
    }

    fun openTwitterAppWithConfirm(url: String) {
        confirm {
            logger.dd("open official app [$url]")
            OfficialAppUtil.openOfficialAppOrExternalBrowser(activity, url)
        }
    }

    fun openTwitterAppComposeActivityWithConfirm(text: String) {
        // Uri.encode percent-escapes the text, so spaces, & and # stay inside the text parameter.
        // For example, "a&b" becomes a%26b.
        openTwitterAppWithConfirm("https://twitter.com/intent/tweet?text=" + Uri.encode(text))
    }

    private fun confirm(onOk: () -> Unit) {
        MyAlertDialog.Builder(activity)
            .setMessage(R.string.menu_open_with_official_app)
            .setPositiveButton(R.string.common_ok) { _, _ -> onOk() }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }
}
