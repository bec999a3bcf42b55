/*
 * Each tweet action builds a Twitter intent URL from the status id, and every entry point ends in
 * openWithOfficialApp. That method sends ACTION_VIEW to the official package. On
 * ActivityNotFoundException it falls back: an Activity opens the URL through TkBrowserUtil, and
 * any other context restarts the same intent with no package set.
 */
package com.fennoria.core.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkBrowserUtil

/**
 * Hands a tweet action or a URL to the official Twitter client; without it, to the browser.
 */
object OfficialAppUtil {
    private const val OFFICIAL_APP_PACKAGE = "com.twitter.android"

    fun replyTweetWithTwitterApp(context: Context, statusId: Long) {
        openWithOfficialApp(context, "https://twitter.com/intent/tweet?in_reply_to=$statusId")
    }

    fun retweetTweetWithTwitterApp(context: Context, statusId: Long) {
        openWithOfficialApp(context, "https://twitter.com/intent/retweet?tweet_id=$statusId")
    }

    fun likeTweetWithTwitterApp(context: Context, statusId: Long) {
        openWithOfficialApp(context, "https://twitter.com/intent/like?tweet_id=$statusId")
    }

    fun openOfficialAppOrExternalBrowser(activity: Activity, url: String) {
        openWithOfficialApp(activity, url)
    }

    /**
     * The official client if it takes the URL, else any app that views it.
     */
    internal fun openWithOfficialApp(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(OFFICIAL_APP_PACKAGE)
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK. The
        // fallback intent reuses this same intent, so it keeps the flag.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            MyLog.dd("no official app: $url")
            if (context is Activity) {
                TkBrowserUtil.openExternalBrowser(context, url)
            } else {
                // Clearing the package lets the system pick any app that can view the URL. This
                // second start is outside the try, so its exception reaches the caller.
                context.startActivity(intent.setPackage(null))
            }
        }
    }
}
