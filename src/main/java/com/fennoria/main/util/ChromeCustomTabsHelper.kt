/*
 * Binds to a custom tabs service, opens URLs in a custom tab through an activity-result launcher,
 * and switches the in-app image viewer off and on around that tab. bindCustomTabsService stores a
 * connection whose callback creates a session once the service connects. launchCustomTabs builds
 * its intent on that session, or on none if the connection has not completed yet. After a
 * successful launch the image viewer is disabled, and onFinishChromeCustomTabs enables it again.
 * unbindCustomTabsService releases the connection and clears all three fields so binding can start
 * over.
 */
package com.fennoria.main.util

import android.app.Activity
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import androidx.core.app.ActivityOptionsCompat

import com.fennoria.domain.Theme
import com.fennoria.main.IntentReceiverForCopyLinkFromChromeCustomTabs
import com.fennoria.main.IntentReceiverForShareFromChromeCustomTabs
import com.fennoria.main.R
import com.fennoria.shared_core.asMainActivityProvider

import jp.quasatro.util.MyLog
import jp.quasatro.util.TkUtil

class ChromeCustomTabsHelper {
    companion object {
        /**
         * Delegates to the activity provider reached from the context; launchCustomTabs passes
         * false and onFinishChromeCustomTabs passes true.
         */
        fun setInAppImageViewerEnabledState(context: Context, enabledState: Boolean) {
            context.asMainActivityProvider().activityProvider.setImageViewerActivityEnabledState(context, enabledState)
        }
    }

    private var mConnection: CustomTabsServiceConnection? = null
    private var mClient: CustomTabsClient? = null
    /**
     * Session on which custom tab intents are built; it is null until the service connects and
     * again after unbinding, and in that case the builder gets no session.
     */
    private var mCustomTabsSession: CustomTabsSession? = null

    fun bindCustomTabsService(context: Context) {
        // A stored connection means a binding already exists, so binding again would only add a
        // second one. mConnection is cleared on unbind, so a later call binds afresh.
        if (mConnection != null) return

        mConnection = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(
                name: ComponentName,
                client: CustomTabsClient
            ) {
                mClient = client
                // A new session is created on each connect and replaces any earlier one; its
                // callback only logs navigation events, by name where known and as the raw number
                // otherwise.
                mCustomTabsSession = mClient!!.newSession(object : CustomTabsCallback() {
                    private fun eventToText(navigationEvent: Int): String {
                        return when (navigationEvent) {
                            CustomTabsCallback.NAVIGATION_STARTED -> "NAVIGATION_STARTED"
                            CustomTabsCallback.NAVIGATION_FINISHED -> "NAVIGATION_FINISHED"
                            CustomTabsCallback.NAVIGATION_FAILED -> "NAVIGATION_FAILED"
                            CustomTabsCallback.NAVIGATION_ABORTED -> "NAVIGATION_ABORTED"
                            CustomTabsCallback.TAB_SHOWN -> "TAB_SHOWN"
                            CustomTabsCallback.TAB_HIDDEN -> "TAB_HIDDEN"
                            else -> navigationEvent.toString()
                        }
                    }

                    override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
                        MyLog.dd("[${eventToText(navigationEvent)}]")
                    }
                })
            }

            // Only the client is dropped here; the session and connection stay set, so
            // bindCustomTabsService will not rebind until unbind clears mConnection.
            override fun onServiceDisconnected(name: ComponentName) {
                mClient = null
            }
        }
        // The connection is stored before binding, so a second call made while the bind is still
        // pending returns early.
        CustomTabsClient.bindCustomTabsService(context, "com.android.chrome", mConnection!!)
    }

    fun launchCustomTabs(
        activity: Activity,
        url: String,
        launcher: ActivityResultLauncher<Intent>
    ) {
        // A null session is accepted here, giving an intent not tied to any session.
        val intentBuilder = CustomTabsIntent.Builder(mCustomTabsSession)

        intentBuilder.setShowTitle(true)

        // ツールバーの色を変更
        intentBuilder.setToolbarColor(Theme.currentTheme.actionBarColor.value)

        // 開く時のアニメを指定
        intentBuilder.setStartAnimations(
            activity,
            R.anim.slide_in_right,
            R.anim.slide_out_left
        )
        // The same start animation pair is given twice: once to the builder and once as launch
        // options passed to the launcher.
        val animationOptions: ActivityOptionsCompat =
            ActivityOptionsCompat.makeCustomAnimation(
                activity,
                R.anim.slide_in_right,
                R.anim.slide_out_left
            )

        // 戻る時のアニメは逆向きで
        intentBuilder.setExitAnimations(
            activity,
            R.anim.slide_in_left,
            R.anim.slide_out_right
        )
        intentBuilder.setShareState(CustomTabsIntent.SHARE_STATE_ON)

        // PendingIntent で起動するBroadcastReceiverを指定
        // フラグに FLAG_MUTABLE を指定すること
        val pendingIntentToShare = Intent(activity.applicationContext, IntentReceiverForShareFromChromeCustomTabs::class.java)
        // Request code 0 is shared with the copy intent below; the two PendingIntents stay
        // distinct because their Intents name different receiver components.
        val pendingSharePendingIntent = PendingIntent.getBroadcast(
            activity.applicationContext,
            0,
            pendingIntentToShare,
            TkUtil.pendingIntentMutableFlagIfOverS
        )
        intentBuilder.addMenuItem(activity.getString(R.string.browser_open_browser_button), pendingSharePendingIntent)

        // クリップボードにコピーのためのBroadcastReceiverを指定
        // フラグに FLAG_MUTABLE を指定すること
        val pendingIntentToCopy = Intent(activity.applicationContext, IntentReceiverForCopyLinkFromChromeCustomTabs::class.java)
        val pendingCopyPendingIntent = PendingIntent.getBroadcast(
            activity.applicationContext,
            0,
            pendingIntentToCopy,
            TkUtil.pendingIntentMutableFlagIfOverS
        )
        intentBuilder.addMenuItem(activity.getString(R.string.copy_link), pendingCopyPendingIntent)

        val customTabsIntent = intentBuilder.build()
        // The URL goes straight onto the built intent's data since the launch goes through the
        // launcher with a plain Intent.
        customTabsIntent.intent.data = Uri.parse(url)

        try {
            launcher.launch(customTabsIntent.intent, animationOptions)
        } catch(e: ActivityNotFoundException) {
            // Returning here skips disabling the image viewer, so its state is left as it was.
            Toast.makeText(activity, "Chrome not found", Toast.LENGTH_SHORT).show()
            return
        }

        // Reached only when the launch did not throw; onFinishChromeCustomTabs restores the
        // enabled state.
        setInAppImageViewerEnabledState(activity, false)
    }

    fun onFinishChromeCustomTabs(context: Context, resultCode: Int, data: Intent?) {
        MyLog.ii("result[$resultCode] data[$data]")

        setInAppImageViewerEnabledState(context, true)
    }

    /**
     * Does nothing for a null context or if binding never started. Clearing mConnection lets the next
     * bindCustomTabsService connect again.
     */
    fun unbindCustomTabsService(context: Context?) {
        if (context == null) return
        if (mConnection == null) return

        context.unbindService(mConnection!!)
        mConnection = null
        // Clearing the client and session too means launchCustomTabs builds without a session
        // until the next connect.
        mClient = null
        mCustomTabsSession = null
    }
}
