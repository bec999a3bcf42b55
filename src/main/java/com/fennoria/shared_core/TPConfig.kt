package com.fennoria.shared_core

import android.app.backup.BackupManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import com.fennoria.common.Pref
import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.BottomToolbar
import com.fennoria.domain.CloudTranslationProviderType
import com.fennoria.domain.FuncColor
import com.fennoria.domain.ProfileImage
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.domain.TapMenuShortcutButtonAction
import com.fennoria.domain.Theme
import com.fennoria.domain.ThemeId
import com.fennoria.domain.ThemeValue
import com.fennoria.domain.ThumbnailLayoutType
import com.fennoria.shared_core.repository.LabelColorRepository
import com.fennoria.shared_core.repository.MuteRepository
import com.fennoria.shared_core.theme.ThemeConfig
import com.fennoria.shared_core.theme.ThemeImpl
import com.fennoria.shared_core.theme.load
import com.fennoria.shared_core.util.FavLikeSelector
import com.fennoria.shared_core.util.Mastodon4jUtil
import jp.quasatro.util.ConfigValue
import jp.quasatro.util.MyContext
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil
import jp.quasatro.util.loadBooleanValue
import jp.quasatro.util.loadFloatValueFromStringField
import jp.quasatro.util.loadIntValue
import jp.quasatro.util.loadIntValueFromStringField
import jp.quasatro.util.loadStringValue
import jp.quasatro.util.loadStringValueN
import jp.quasatro.util.saveBooleanValue
import jp.quasatro.util.saveIntValue
import jp.quasatro.util.saveIntValueAsString
import jp.quasatro.util.saveStringValue
import twitter4j.User

/**
 * The app settings, kept in the default SharedPreferences. The settings live in the companion
 * (read them after load()); an instance loads and saves them and reads the few that are read
 * straight from the preferences.
 *
 * save() writes every setting this class may change at run time. tweetFontSize and locale are
 * only read here: their settings screens write them.
 */
class TPConfig(private val logger: MyLogger) {

    /**
     * Loads every setting, then the state kept beside them: mute lists, favorite/like wording,
     * bottom toolbar, profile image size, colour labels, the current theme and the menu icon
     * colours.
     */
    fun load() {
        val startAt = System.currentTimeMillis()
        val pref = PrefUtil.sharedPreferences

        booleanValues.forEach { it.loadBooleanValue(pref) }
        intValues.forEach { it.loadIntValue(pref) }
        intAsStringValues.forEach { it.loadIntValueFromStringField(pref) }
        stringValues.forEach { it.loadStringValueN(pref) }
        tweetFontSize.loadFloatValueFromStringField(pref)
        locale.loadStringValue(pref)

        showTwitterEmoji = pref.getBoolean(KEY_SHOW_TWITTER_EMOJI, true)
        scrollPosAfterAcquiredNewTweets =
            loadScrollPos(pref, Pref.KEY_SCROLL_POS_AFTER_ACQUIRED_NEW_TWEET, ScrollPosAfterFetch.Top)
        scrollPosAfterAcquiredGapTweets =
            loadScrollPos(pref, Pref.KEY_SCROLL_POS_AFTER_ACQUIRED_GAP, ScrollPosAfterFetch.ConfirmEachTime)

        tapMenuButtonConfig.loadTapMenuShortcutButtonConfig(pref)
        tapMenuButtonConfigForMastodon.loadTapMenuShortcutButtonConfig(pref)

        MuteRepository.getInstance().load(pref)
        FavLikeSelector.load(pref)
        BottomToolbar.load(pref)
        ProfileImage.load(pref)
        LabelColorRepository(logger).load(true)

        Theme.currentTheme = ThemeImpl().apply {
            setIdByThemeValue(getCurrentThemeValue())
            load(pref)
        }
        // FuncColor follows the theme, so it comes after it.
        FuncColor.load(pref)
        logger.ddWithElapsedTime("loaded: [{elapsed}ms]", startAt)
    }

    /**
     * Writes the settings (see the class comment), the tap menus and the mute lists.
     */
    fun save() {
        val editor = PrefUtil.sharedPreferences.edit()
        booleanValues.forEach { it.saveBooleanValue(editor) }
        intValues.forEach { it.saveIntValue(editor) }
        intAsStringValues.forEach { it.saveIntValueAsString(editor) }
        stringValues.forEach { it.saveStringValue(editor) }

        editor.putBoolean(KEY_SHOW_TWITTER_EMOJI, showTwitterEmoji)
        editor.putString(Pref.KEY_SCROLL_POS_AFTER_ACQUIRED_NEW_TWEET, scrollPosAfterAcquiredNewTweets.name)
        editor.putString(Pref.KEY_SCROLL_POS_AFTER_ACQUIRED_GAP, scrollPosAfterAcquiredGapTweets.name)

        tapMenuButtonConfig.saveTapMenuButtonConfig(editor)
        tapMenuButtonConfigForMastodon.saveTapMenuButtonConfig(editor)

        MuteRepository.getInstance().save(editor)
        editor.apply()
        logger.dd("saved")
    }

    /**
     * Tweets per request; stored as text (a list preference), 30 when unset or broken.
     */
    @get:JvmName("tweetGetCount")
    val tweetGetCount: Int
        get() = PrefUtil.sharedPreferences.getString(Pref.KEY_TWEET_GET_LIMIT, Pref.TWEET_GET_LIMIT_DEFAULT)
            ?.toIntOrNull() ?: Pref.TWEET_GET_LIMIT_DEFAULT.toInt()

    /**
     * Call form of tweetGetCount.
     */
    fun getTweetGetCount(): Int = tweetGetCount

    /**
     * When the user last chose "remember" for retweeting / liking with the official app (epoch
     * ms, 0 when never).
     */
    var lastRememberedAtRetweetWithOfficialApp: Long
        get() = PrefUtil.sharedPreferences.getLong(Pref.KEY_LAST_REMEMBERED_AT_RETWEET_WITH_OFFICIAL_APP, 0L)
        set(value) = PrefUtil.sharedPreferences.edit().putLong(Pref.KEY_LAST_REMEMBERED_AT_RETWEET_WITH_OFFICIAL_APP, value).apply()

    var lastRememberedAtLikeWithOfficialApp: Long
        get() = PrefUtil.sharedPreferences.getLong(Pref.KEY_LAST_REMEMBERED_AT_LIKE_WITH_OFFICIAL_APP, 0L)
        set(value) = PrefUtil.sharedPreferences.edit().putLong(Pref.KEY_LAST_REMEMBERED_AT_LIKE_WITH_OFFICIAL_APP, value).apply()

    fun getMainThemeValue(): ThemeValue =
        ThemeValue(PrefUtil.sharedPreferences.getString(Pref.KEY_MAIN_THEME, null) ?: ThemeId.Light.themeValue.rawValue)

    /**
     * DARK_THEME_VALUE_SAME_AS_MAIN_THEME when unset.
     */
    fun getDarkThemeValue(): ThemeValue =
        ThemeValue(
            PrefUtil.sharedPreferences.getString(Pref.KEY_DARK_THEME, null)
                ?: ThemeConfig.DARK_THEME_VALUE_SAME_AS_MAIN_THEME.rawValue
        )

    /**
     * Function codes of Pref.VOLUME_KEY_FUNCTION_*, stored as text; unset keeps the volume keys
     * for the volume.
     */
    val volumeKeyUpFunction: Int
        get() = loadVolumeKeyFunction(Pref.KEY_VOLUME_KEY_UP_FUNCTION)

    val volumeKeyDownFunction: Int
        get() = loadVolumeKeyFunction(Pref.KEY_VOLUME_KEY_DOWN_FUNCTION)

    private fun loadVolumeKeyFunction(key: String): Int {
        return PrefUtil.sharedPreferences.getString(key, null)?.toIntOrNull() ?: Pref.VOLUME_KEY_FUNCTION_VOLUME
    }

    /**
     * The dark theme while the device is in dark mode and one is chosen, else the main theme.
     */
    private fun getCurrentThemeValue(): ThemeValue {
        val darkThemeValue = getDarkThemeValue()
        if (darkThemeValue != ThemeConfig.DARK_THEME_VALUE_SAME_AS_MAIN_THEME &&
            TkUtil.isDarkModeConfiguration(MyContext.context)
        ) {
            return darkThemeValue
        }
        return getMainThemeValue()
    }

    private fun loadScrollPos(pref: SharedPreferences, key: String, default: ScrollPosAfterFetch): ScrollPosAfterFetch {
        val name = pref.getString(key, null)
        return ScrollPosAfterFetch.values().firstOrNull { it.name == name } ?: default
    }

    /**
     * Helpers for the tap-menu buttons.
     */
    object TapMenuUtil {
        /**
         * Buttons in use: they are packed from the first slot, so this counts up to the first
         * empty (null or NONE) slot.
         */
        fun getAssignedCount(): Int {
            val functions = tapMenuButtonFunctions
            val firstEmpty = functions.indexOfFirst { it == null || it == TapMenuShortcutButtonAction.NONE }
            return if (firstEmpty < 0) functions.size else firstEmpty
        }
    }

    companion object {
        private const val KEY_SHOW_TWITTER_EMOJI = "ShowTwitterEmoji"
        private const val KEY_LAST_REVISION = "LastRevision"

        // --- Boolean
        val useRoundedThumbnail = ConfigValue(true, "UseRoundedThumbnail")
        val showProfileOnUserListTimeline = ConfigValue(false, "ShowProfileOnUserListTimeline")
        val showRtConfirmDialog = ConfigValue(true, "ShowRTConfirmDialog")
        val showFavoriteConfirmDialog = ConfigValue(false, "ShowFavoriteConfirmDialog")
        val useTweetComplementaryFetcher = ConfigValue(true, "UseTweetComplementaryFetcher")
        val enablePinchZoom = ConfigValue(true, "EnablePinchZoom")
        val showConversationFromBottom = ConfigValue(true, "ShowConversationFromBottom")
        val likedOrderLike = ConfigValue(false, "LikedOrderLike")
        val enableFastScroll = ConfigValue(true, "EnableFastScroll")
        val displaySensitiveImagesAsBlur = ConfigValue(true, "DisplaySensitiveImagesAsBlur")
        val showPinnedTweets = ConfigValue(true, "ShowPinnedTweets")
        val wrapNameLine = ConfigValue(false, "WrapNameLine")
        val showSourceApp = ConfigValue(true, "ShowSourceApp")
        val showInlineTranslationLink = ConfigValue(true, "ShowInlineTranslationLink")
        val showImageUrl = ConfigValue(false, "ShowImageUrl")
        val openUrlByTap = ConfigValue(true, "OpenUrlByTap")
        val showLongBanner = ConfigValue(false, "ShowLongBanner")
        val showNewMessageFromBottom = ConfigValue(true, "ShowNewMessageFromBottom")
        val enableAnimationEmoji = ConfigValue(true, "EnableAnimationEmoji")
        val enablePullToRefresh = ConfigValue(true, "EnablePullToRefresh")
        val openNewActivityForTrendSearch = ConfigValue(false, "OpenNewActivityForTrendSearch")
        val useGPSToGetTrendLocation = ConfigValue(false, "UseGPSToGetTrendLocation")
        val showMutualIcon = ConfigValue(true, "ShowMutualIcon")
        val showAccountOnTitle = ConfigValue(true, "ShowAccountOnTitle")
        val useBackToTimeline = ConfigValue(false, "UseBackToTimeline")
        val showFollowCountOnSearchResult = ConfigValue(true, "ShowFollowCountOnSearchResult")
        val useCloudTranslation = ConfigValue(false, "UseCloudTranslation")
        val useCloudTranslationTrial = ConfigValue(false, "UseCloudTranslationTrial")
        val useMLKitTranslationAfterCloudTranslation = ConfigValue(true, "UseMLKitTranslationAfterCloudTranslation")
        val showRemainTweetLength = ConfigValue(true, "ShowRemainTweetLength")
        val countTweetAs280 = ConfigValue(false, "CountTweetAs280")
        val showTweetConfirmDialog = ConfigValue(false, "ShowTweetConfirmDialog")
        val liveTweetMode = ConfigValue(false, "LiveTweetMode")
        val useScreenNameCompletion = ConfigValue(true, "UseScreenNameCompletion")
        val useV2TweetPost = ConfigValue(true, "UseV2TweetPost")

        // --- Int
        /**
         * List text size in percent (FontSize).
         */
        val fontSizeList = ConfigValue(100, "FontSizeList")
        /**
         * Photo sizes in percent; 0 hides the photos.
         */
        val singlePhotoSizePercent = ConfigValue(100, "SinglePhotoSizePercent")
        val multiPhotoSizePercent = ConfigValue(50, "MultiPhotoSizePercent")
        val linkThumbnailSizePercent = ConfigValue(100, "LinkThumbnailSizePercent")
        /**
         * A ThumbnailLayoutType rawValue.
         */
        val thumbnailLayoutType = ConfigValue(ThumbnailLayoutType.FennoRiaOriginal.rawValue, "ThumbnailLayoutType")
        val thumbnailSizeDip = ConfigValue(48, "ThumbnailSizeDip")
        val swipeRefreshTriggerDistanceDip = ConfigValue(64, "SwipeRefreshTriggerDistanceDip")
        /**
         * 0 turns the automatic reload of a tab off.
         */
        val tabAutoReloadIntervalSec = ConfigValue(0, "TabAutoReloadIntervalSec")
        /**
         * Compose text size in percent; stored as text by its list preference.
         */
        val tweetFontSize = ConfigValue(100f, "TweetFontSize")

        // --- String
        /**
         * A CloudTranslationProviderType rawValue.
         */
        val cloudTranslationProviderType = ConfigValue(CloudTranslationProviderType.All.rawValue, "CloudTranslationProviderType")
        /**
         * Pref.QUOTE_TYPE_QUOTE_TWEET or Pref.QUOTE_TYPE_UNOFFICIAL_RT.
         */
        val quoteTweetType = ConfigValue(Pref.QUOTE_TYPE_QUOTE_TWEET, "QuoteTweetType")
        /**
         * Mastodon visibility of new toots (public, unlisted, private, direct).
         */
        val initialVisibility = ConfigValue("public", "InitialVisibility")
        /**
         * An ActivityInfo.SCREEN_ORIENTATION_* value as text.
         */
        val screenOrientation = ConfigValue(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED.toString(), "ScreenOrientation")
        /**
         * Rows kept per tab in the database, as text: the home timeline and the other tabs.
         */
        val saveRecordCountForTimeline = ConfigValue("300", "SaveRecordCountForTimeline")
        val saveRecordCountWithoutTimeline = ConfigValue("100", "SaveRecordCountWithoutTimeline")
        /**
         * One of Pref.LOCALE_VALUES; "" is the device's language.
         */
        val locale = ConfigValue<String?>("", "Locale")

        // --- others
        var showTwitterEmoji = true

        @get:JvmName("scrollPosAfterAcquiredNewTweets")
        var scrollPosAfterAcquiredNewTweets = ScrollPosAfterFetch.Top

        /**
         * Call form of scrollPosAfterAcquiredNewTweets.
         */
        fun getScrollPosAfterAcquiredNewTweets(): ScrollPosAfterFetch = scrollPosAfterAcquiredNewTweets

        var scrollPosAfterAcquiredGapTweets = ScrollPosAfterFetch.ConfirmEachTime

        private val tapMenuButtonConfig = TapMenuButtonConfigRepository(Pref.KEY_TAP_MENU_BUTTON_FUNCTIONS_JSON)
        val tapMenuButtonConfigForMastodon = TapMenuButtonConfigRepository(Pref.KEY_TAP_MENU_BUTTON_FUNCTIONS_JSON_FOR_MASTODON)

        /**
         * The Twitter tap-menu slots: an action and a twicca plugin package name per slot, both
         * edited in place and kept by save().
         */
        val tapMenuButtonFunctions: Array<TapMenuShortcutButtonAction?>
            get() = tapMenuButtonConfig.functions
        val tapMenuButtonTwiccaPluginPackageNames: Array<String?>
            get() = tapMenuButtonConfig.twiccaPluginPackageNames

        private val booleanValues = listOf(
            useRoundedThumbnail, showProfileOnUserListTimeline, showRtConfirmDialog, showFavoriteConfirmDialog,
            useTweetComplementaryFetcher, enablePinchZoom, showConversationFromBottom, likedOrderLike,
            enableFastScroll, displaySensitiveImagesAsBlur, showPinnedTweets, wrapNameLine, showSourceApp,
            showInlineTranslationLink, showImageUrl, openUrlByTap, showLongBanner, showNewMessageFromBottom,
            enableAnimationEmoji, enablePullToRefresh, openNewActivityForTrendSearch, useGPSToGetTrendLocation,
            showMutualIcon, showAccountOnTitle, useBackToTimeline, showFollowCountOnSearchResult,
            useCloudTranslation, useCloudTranslationTrial, useMLKitTranslationAfterCloudTranslation,
            showRemainTweetLength, countTweetAs280, showTweetConfirmDialog, liveTweetMode,
            useScreenNameCompletion, useV2TweetPost,
        )
        private val intValues = listOf(thumbnailLayoutType)
        private val intAsStringValues = listOf(
            fontSizeList, singlePhotoSizePercent, multiPhotoSizePercent, linkThumbnailSizePercent,
            thumbnailSizeDip, swipeRefreshTriggerDistanceDip, tabAutoReloadIntervalSec,
        )
        private val stringValues = listOf(
            cloudTranslationProviderType, quoteTweetType, initialVisibility, screenOrientation,
            saveRecordCountForTimeline, saveRecordCountWithoutTimeline,
        )

        /**
         * Writes fontSizeList alone (after a pinch zoom).
         */
        fun saveFontSize() {
            PrefUtil.sharedPreferences.edit().also { fontSizeList.saveIntValueAsString(it) }.apply()
        }

        /**
         * The wide banner (1500x500) while showLongBanner, else the mobile one; null when the user
         * has no banner.
         */
        fun getProfileBannerURL(user: User): String? {
            return if (showLongBanner.value) user.profileBanner1500x500URL else user.profileBannerMobileRetinaURL
        }

        /**
         * The version code the last data migration ran for.
         */
        fun getLastRevision(default: Int): Int = PrefUtil.sharedPreferences.getInt(KEY_LAST_REVISION, default)

        fun saveLastRevision(revision: Int) {
            PrefUtil.sharedPreferences.edit().putInt(KEY_LAST_REVISION, revision).apply()
        }

        /**
         * Tells Android backup that the preferences changed.
         */
        fun setDataChangedBackupManager(context: Context) {
            BackupManager(context).dataChanged()
        }

        /**
         * Drops the cached Mastodon clients, e.g. after an account's token changed.
         */
        fun clearMastodonClientsCache() {
            Mastodon4jUtil.clearClientsCache()
        }
    }
}
