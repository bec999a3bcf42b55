/*
 * Each public method builds a title, a body text and a tag, then hands them to the private notify.
 * notify wraps an intent from the injected activity provider in a pending intent and posts the
 * result through the system NotificationManager. The DM path is the only suspending one, because
 * it loads the sender from the repository on the IO dispatcher. Koin resolves activityProvider
 * lazily, on its first use inside notify.
 */
package com.fennoria.core.usecase

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.toBitmap
import com.fennoria.core.R
import com.fennoria.db_api.RawDataRepository
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.AutoUpdaterFetchResult
import com.fennoria.domain.NotificationIconType
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_core.util.NotificationUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import twitter4j.DirectMessage
import twitter4j.Status

/**
 * Posts the notifications of new DMs, replies and tweets on the channels NotificationUtil makes;
 * a tap opens the main screen. One notification per kind and account: a newer one replaces it.
 */
class NotificationDelegate(private val logger: MyLogger, private val context: Context) : KoinComponent {
    private val activityProvider: ActivityProvider by inject()

    suspend fun showNewDMNotification(dm: DirectMessage, rawDataRepository: RawDataRepository) {
        // The lookup may find no sender; the title then falls back to the string resource.
        val sender = withContext(Dispatchers.IO) { rawDataRepository.loadUser(dm.senderId) }
        val title = sender?.let { "@${it.screenName}" } ?: context.getString(R.string.pane_name_thread_list)
        // The tag is keyed by the recipient id. onlyAlertOnce is false, so each new DM sounds
        // again.
        notify("channel_dm", NotificationIconType.DirectMessage, "dm${dm.recipientId}", title, dm.text, null, false)
    }

    fun showNewReplyNotification(accountId: AccountId, status: Status, onlyAlertOnce: Boolean) {
        val title = "@${status.user?.screenName}"
        notify("channel_reply", NotificationIconType.Reply, "reply${accountId.value}", title, status.text, null, onlyAlertOnce)
    }

    fun showNewTweetNotification(accountIdWIN: AccountIdWIN, results: List<AutoUpdaterFetchResult>, icon: Drawable?) {
        // Negative counts are clamped to zero so they cannot cancel out other tabs. For counts 3,
        // -1 and 2 the total is 5, and the text lists only the two positive entries.
        val count = results.sumOf { maxOf(it.notifiableTweetsCount, 0) }
        // Nothing is posted when no tab has new tweets, so an earlier notification with this tag
        // stays as it was.
        if (count == 0) return
        val text = results.filter { it.notifiableTweetsCount > 0 }.joinToString(", ") { "${it.title} (${it.notifiableTweetsCount})" }
        notify("new_tweets", NotificationIconType.NewTweet, "tweets$accountIdWIN", context.getString(R.string.new_tweets) + " ($count)", text, icon, true)
    }

    private fun notify(channelId: String, iconType: NotificationIconType, tag: String, title: String, text: String, icon: Drawable?, onlyAlertOnce: Boolean) {
        logger.dd("[$channelId][$tag] $title")
        val intent = activityProvider.createMainActivityIntent(context)
        // Every notification shares request code 0 and FLAG_UPDATE_CURRENT, so they share one
        // PendingIntent whose extras become those of the latest intent. FLAG_IMMUTABLE is required
        // when targeting Android 12 or later.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(NotificationUtil.getNotificationIconRes(iconType))
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setOnlyAlertOnce(onlyAlertOnce)
        icon?.let { builder.setLargeIcon(it.toBitmap()) }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The tag together with the fixed id 0 identifies the notification, so posting again with
        // the same tag replaces the old one.
        manager.notify(tag, 0, builder.build())
    }
}
