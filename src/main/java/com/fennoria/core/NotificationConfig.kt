/*
 * Reads each notification setting from the shared preferences once, when the object is made, so
 * later changes to the preferences reach only a new instance. saveNextWorkerRunAt writes the next
 * worker run time back but leaves nextWorkerRunAt on this instance as it was read.
 */
package com.fennoria.core

import androidx.core.content.edit
import com.fennoria.common.Pref
import com.fennoria.common.util.PrefUtil

/**
 * The notification settings, read from the preferences when made.
 */
class NotificationConfig {
    private val pref = PrefUtil.sharedPreferences

    val showDmNotification: Boolean =
        pref.getBoolean(Pref.KEY_SHOW_DM_NOTIFICATION, Pref.SHOW_DM_NOTIFICATION_DEFAULT)

    val showNewTweetNotification: Boolean =
        pref.getBoolean(Pref.KEY_SHOW_NEW_TWEET_NOTIFICATION, Pref.SHOW_NEW_TWEET_NOTIFICATION_DEFAULT)

    val useIntervalNotification: Boolean = pref.getBoolean(Pref.KEY_USE_INTERVAL_NOTIFICATION, false)

    /**
     * The interval is kept in minutes, as text.
     */
    val notificationIntervalMillis: Long =
        ((pref.getString(Pref.KEY_NOTIFICATION_INTERVAL_MINUTES, null)?.toLongOrNull()
            ?: Pref.NOTIFICATION_INTERVAL_MINUTES_DEFAULT.toLong()) * 60 * 1000)

    /**
     * 0 when no run time has been saved yet.
     */
    val nextWorkerRunAt: Long = pref.getLong(Pref.KEY_NEXT_WORKER_RUN_AT, 0L)

    fun saveNextWorkerRunAt(runAt: Long) {
        pref.edit { putLong(Pref.KEY_NEXT_WORKER_RUN_AT, runAt) }
    }
}
