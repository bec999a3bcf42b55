package com.fennoria.shared_core.repository

import com.fennoria.common.Pref
import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.TPColor

/**
 * The notification settings, read from the preferences on each access.
 */
class NotificationRepository {
    val isUseNotificationLED: Boolean
        get() = PrefUtil.sharedPreferences.getBoolean(Pref.KEY_NOTIFICATION_LED, true)

    /**
     * COLOR_TRANSPARENT (the same instance) when no colour is set, meaning the device's default
     * light.
     */
    val notificationLEDColor: TPColor
        get() {
            val pref = PrefUtil.sharedPreferences
            if (!pref.contains(Pref.KEY_NOTIFICATION_LED_COLOR)) return TPColor.COLOR_TRANSPARENT
            return TPColor(pref.getInt(Pref.KEY_NOTIFICATION_LED_COLOR, 0))
        }

    val isUseNotificationVibration: Boolean
        get() = PrefUtil.sharedPreferences.getBoolean(Pref.KEY_NOTIFICATION_VIBRATION, true)
}
