/*
 * Declares app-level operations for configuration, theme resolution, notification icon resources,
 * image downloads and clearing a cache of mute status ids.
 */
package com.fennoria.shared_api

import android.content.Context
import com.fennoria.domain.NotificationIconType
import com.fennoria.domain.Theme
import jp.quasatro.util.MyLogger

interface SharedUtilProvider {
    fun setupApplicationConfig(context: Context, logger: MyLogger)
    /**
     * The default reads Theme.currentTheme on each call that omits it, so it follows the theme
     * current at that moment.
     */
    fun setTheme(context: Context, themeType: ThemeType, supportLightTheme: Boolean = Theme.currentTheme.isLightTheme)
    fun getTheme(context: Context, themeType: ThemeType, supportLightTheme: Boolean): Int
    fun getNotificationIconRes(notificationIconType: NotificationIconType): Int
    fun startImageDownload(context: Context, logger: MyLogger, downloadSrcUrl: String)
    fun clearMuteStatusIdCache()
}
