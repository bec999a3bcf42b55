/*
 * Implements SharedUtilProvider by handing each request to the core and shared modules: cache
 * clearing, notification icon and theme lookups, startup configuration and image downloads.
 * setupApplicationConfig runs an ordered series of loaders and logs the time elapsed since its own
 * start after each one. getTheme selects a style resource from the theme type and the light/dark
 * flag, and setTheme applies that choice to a Context.
 */
package com.fennoria.shared_impl

import android.content.Context
import com.fennoria.core.AppCache
import com.fennoria.core.util.NewTweetNotificationIconRepository
import com.fennoria.domain.FontSize
import com.fennoria.domain.LocaleConfig
import com.fennoria.domain.NotificationIconType
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.repository.LabelColorRepository
import com.fennoria.shared_core.util.FontUtil
import com.fennoria.shared_core.util.MediaDownloadWorker
import jp.quasatro.util.MyLogger

class SharedUtilProviderImpl : SharedUtilProvider {
    override fun clearMuteStatusIdCache() {
        // Clears every entry of the shared mute status-ID cache, so the next lookups start from an
        // empty cache.
        AppCache.sMuteStatusIdCache.evictAll()
    }

    override fun getNotificationIconRes(notificationIconType: NotificationIconType): Int {
        // Only NewTweet has a configurable icon, read from a new repository instance on each call.
        // Every other type gets the launcher icon.
        return when(notificationIconType) {
            NotificationIconType.NewTweet -> NewTweetNotificationIconRepository().currentIconResId
            else -> R.drawable.ic_launcher
        }
    }

    override fun getTheme(context: Context, themeType: ThemeType, isLightTheme: Boolean): Int {
        // The when covers all three ThemeType values without an else, each mapping to a Light or
        // Black style. The context parameter is not read here.
        return when(themeType) {
            ThemeType.DEFAULT ->
                if (isLightTheme) com.fennoria.core.R.style.MyTheme_Light else com.fennoria.core.R.style.MyTheme_Black
            ThemeType.WITH_ACTION_BAR ->
                if (isLightTheme) com.fennoria.core.R.style.MyTheme_Toolbar_Light else com.fennoria.core.R.style.MyTheme_Toolbar_Black
            ThemeType.NO_ACTION_BAR ->
                if (isLightTheme) com.fennoria.core.R.style.MyTheme_NoActionBar_Light else com.fennoria.core.R.style.MyTheme_NoActionBar_Black
        }
    }

    override fun setTheme(context: Context, themeType: ThemeType, isLightTheme: Boolean) {
        // Android applies a theme set this way only to views inflated after the call, so it must
        // run before content is created.
        context.setTheme(getTheme(context, themeType, isLightTheme))
    }

    /**
     * アプリ設定の初期化
     *
     * * アプリ設定のロード
     * * 言語・ロケールの変更
     * * 文字サイズの変更
     * * ラベル色設定読み込み
     * * フォントの読み込み
     *
     * @param context      コンテキスト
     */
    override fun setupApplicationConfig(context: Context, logger: MyLogger) {
        // t0 is taken once, so each later log reports the cumulative time since setup began, not
        // the duration of a single step.
        val t0 = System.currentTimeMillis()

        // The order is required: TPConfig.load runs first because the locale and font-size steps
        // read TPConfig.locale.value and TPConfig.fontSizeList.value.
        logger.d("init app config start ------------------------------")

        // config
        TPConfig(logger).load()
        logger.dWithElapsedTime("[{elapsed}ms] init app config: app-config loaded", t0)

        // set locale
        LocaleConfig(logger).applyLocale(context, TPConfig.locale.value)
        // The locale is applied to the passed context using the value that TPConfig has just
        // loaded.
        logger.dWithElapsedTime("[{elapsed}ms] init app config: set locale", t0)

        // font size
        FontSize.load(TPConfig.fontSizeList.value)
        // The elapsed value keeps growing, so the cost of one step is the difference from the
        // previous log line.
        logger.dWithElapsedTime("[{elapsed}ms] init app config: font size setup done", t0)

        // label colors
        LabelColorRepository(logger).load(false)
        logger.dWithElapsedTime("[{elapsed}ms] init app config: label colors loaded", t0)

        // Font
        FontUtil.load()
        // The font step runs last, so this final log gives the total setup time.
        logger.dWithElapsedTime("[{elapsed}ms] init app config: font loaded", t0)
    }

    override fun startImageDownload(context: Context, logger: MyLogger, imageUrl: String) {
        // Passes the URL and logger unchanged to MediaDownloadWorker, which starts the download.
        MediaDownloadWorker.startImageDownload(
            context,
            logger,
            imageUrl,
        )
    }

}
