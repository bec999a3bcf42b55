/*
 * Creates notification channels from user settings held in a NotificationRepository, and forwards
 * icon resource lookups to an injected SharedUtilProvider. createNotificationChannels lists the
 * existing channels and creates only those of its five fixed IDs that are missing: three with high
 * importance through createDefaultNotificationChannel and two with low importance. Every channel
 * is built by _createNotificationChannel, which applies the LED, vibration and lock-screen
 * settings. Before Oreo nothing is created.
 */
package com.fennoria.shared_core.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.fennoria.domain.NotificationIconType
import com.fennoria.domain.TPColor
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_core.R
import com.fennoria.shared_core.repository.NotificationRepository
import jp.quasatro.util.MyLog
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object NotificationUtil : KoinComponent {
    /**
     * Resolved through Koin on first use, so a SharedUtilProvider must be registered before
     * getNotificationIconRes is called.
     */
    private val sharedUtilProvider: SharedUtilProvider by inject()

    fun getNotificationIconRes(notificationIconType: NotificationIconType): Int {
        return sharedUtilProvider.getNotificationIconRes(notificationIconType)
    }

    private fun _createNotificationChannel(
        notificationManager: NotificationManager,
        notificationRepository: NotificationRepository,
        channelId: String,
        channelName: String,
        importance: Int,
    ) {
        // The platform fixes lights, vibration and importance once a channel exists, so these
        // settings take effect only when the channel is first created.
        val channel = NotificationChannel(channelId, channelName, importance)
        // LED
        if (notificationRepository.isUseNotificationLED) {
            channel.enableLights(true)
            val colorInfo = notificationRepository.notificationLEDColor
            // This is an identity check against the transparent constant, which maps to
            // Notification.DEFAULT_LIGHTS instead of a color value.
            if (colorInfo === TPColor.COLOR_TRANSPARENT) {
                channel.lightColor = Notification.DEFAULT_LIGHTS
            } else {
                channel.lightColor = colorInfo.value
            }
        } else {
            channel.enableLights(false)
        }
        // Vibration
        channel.enableVibration(notificationRepository.isUseNotificationVibration)
        // lockscreen visibility
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        notificationManager.createNotificationChannel(channel)
    }

    fun createDefaultNotificationChannel(
        manager: NotificationManager,
        notificationRepository: NotificationRepository,
        channelId: String,
        channelName: String
    ) {
        // Channels made through this wrapper get IMPORTANCE_HIGH.
        _createNotificationChannel(
            manager,
            notificationRepository,
            channelId,
            channelName,
            NotificationManager.IMPORTANCE_HIGH
        )
    }

    // Android Oreo 以降の通知チャンネル対応（必要なら作成）
    fun createNotificationChannels(
        context: Context,
        notificationRepository: NotificationRepository,
    ) {
        // NotificationChannel does not exist below API 26, so older releases return here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // 作成済みのチャンネル一覧取得
        val channels = notificationManager.notificationChannels
        MyLog.dd("channels:" + channels.size)

        // 最初に作っておきたいチャンネルの一覧
        var channelIdNewTweets = false
        var channelIdReply = false
        var channelIdDM = false
        var channelIdTweet = false
        var channelIdDownload = false
        // Existing channels are matched by ID only; a channel already present is left as it is,
        // even if its name resource or the repository settings have since changed.
        for (channel in channels) {
            MyLog.dd(" channel:[" + channel.id + "][" + channel.name + "]")
            when (channel.id) {
                "new_tweets" -> channelIdNewTweets = true
                "channel_reply" -> channelIdReply = true
                "channel_dm" -> channelIdDM = true
                "channel_tweet" -> channelIdTweet = true
                "channel_download" -> channelIdDownload = true
            }
        }
        if (!channelIdNewTweets) {
            createDefaultNotificationChannel(notificationManager, notificationRepository,
                channelId = "new_tweets",
                channelName = context.getString(R.string.new_tweets)
            )
        }
        if (!channelIdReply) {
            createDefaultNotificationChannel(notificationManager, notificationRepository,
                channelId = "channel_reply",
                channelName = context.getString(R.string.pane_name_reply)
            )
        }
        if (!channelIdDM) {
            createDefaultNotificationChannel(notificationManager, notificationRepository,
                channelId = "channel_dm",
                channelName = context.getString(R.string.pane_name_thread_list)
            )
        }

        // The "channel_tweet" and "channel_download" channels are created with IMPORTANCE_LOW
        // instead of the default high importance.
        if (!channelIdTweet) {
            _createNotificationChannel(notificationManager, notificationRepository,
                channelId = "channel_tweet",
                channelName = context.getString(R.string.pane_name_tweet),
                importance = NotificationManager.IMPORTANCE_LOW
            )
        }

        if (!channelIdDownload) {
            // LOWでチャンネル作成
            _createNotificationChannel(notificationManager, notificationRepository,
                channelId = "channel_download",
                channelName = context.getString(R.string.emojipicker_guide_dialog_download),
                importance = NotificationManager.IMPORTANCE_LOW
            )
        }

    }
}
