/*
 * Opens URLs in another app through ACTION_VIEW intents, with a variant that keeps the official
 * Twitter app out of the choice. Both public methods go through startActivity. It adds the
 * new-task flag for non-Activity contexts and logs, rather than throws, when no app can handle the
 * intent.
 */
package jp.quasatro.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri

object TkBrowserUtil {

    private const val TWITTER_OFFICIAL_APP_PACKAGE = "com.twitter.android"

    /**
     * url を外部ブラウザで開く. url が null なら何もしない.
     */
    fun openExternalBrowser(activity: Activity, url: String?) {
        if (url == null) return
        startActivity(activity, Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * url を外部ブラウザで開く. Twitter 公式アプリが開けるURLの場合も, 公式アプリを除いた選択肢から開く.
     */
    fun openExternalBrowserWithoutTwitterOfficialApp(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Collects only the handlers from the official package. With none, the plain intent is
        // started and the system's usual handling applies.
        val officialAppComponents = context.packageManager.queryIntentActivities(intent, 0)
            .filter { it.activityInfo.packageName == TWITTER_OFFICIAL_APP_PACKAGE }
            .map { ComponentName(it.activityInfo.packageName, it.activityInfo.name) }
        if (officialAppComponents.isEmpty()) {
            startActivity(context, intent)
        } else {
            val chooser = Intent.createChooser(intent, null)
                .putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, officialAppComponents.toTypedArray())
            startActivity(context, chooser)
        }
    }

    private fun startActivity(context: Context, intent: Intent) {
        if (context !is Activity) {
            // Starting an activity from a context that is not an Activity requires this flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            MyLog.ee(e)
        }
    }
}
