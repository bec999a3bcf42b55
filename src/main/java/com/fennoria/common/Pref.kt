/*
 * Collects the string keys under which settings and app state are stored, along with their
 * defaults, option values and lookup tables. The object has no logic, and everything except the
 * four arrays is a compile-time constant. Lookups match the key strings, not the constant names,
 * and several of them differ (KEY_MUTE_APPS is "MuteClients", KEY_TAB_EDIT_SHOWCASE_VIEWED is
 * "PageConfigShowcaseViewed"). Renaming a constant is therefore harmless, while editing a string
 * changes which entry is read. The _DEFAULT values that hold numbers are strings.
 */
package com.fennoria.common;

import android.content.Intent

object Pref {
    const val KEY_TWITTER_TOKEN = "TwitterToken"
    const val KEY_TWITTER_TOKEN_SECRET = "TwitterTokenSecret"
    const val KEY_TWITTER_SCREEN_NAME = "TwitterScreenName"
    const val KEY_TWITTER_USER_ID = "TwitterUserId"
    const val KEY_INSTANCE_NAME = "InstanceName"
    const val KEY_MASTODON_CLIENTS = "MastodonClients"

    const val KEY_TAB_EDIT_SHOWCASE_VIEWED = "PageConfigShowcaseViewed"

    const val KEY_REVIEW_INSTALL_DATE = "ReviewInstallDate"
    const val KEY_REVIEW_LAUNCH_TIMES = "ReviewLaunchTimes"
    const val KEY_REVIEW_COMPLETED = "ReviewCompleted"

    const val KEY_SHOWCASE_VIEWED = "ShowcaseViewed"

    const val KEY_FUNC_COLOR_TWACT = "FuncColorTwact"
    const val KEY_FUNC_COLOR_TWACT_DELETE = "FuncColorTwactDelete"
    const val KEY_FUNC_COLOR_VIEW = "FuncColorView"
    const val KEY_FUNC_COLOR_STREAMING = "FuncColorStreaming"
    const val KEY_FUNC_COLOR_SHARE = "FuncColorShare"
    const val KEY_FUNC_COLOR_CONFIG = "FuncColorConfig"

    const val KEY_SHOW_ACTIONBAR_TWEET_BUTTON = "ShowActionbarTweetButton"

    const val KEY_MOVIE_PLAYER_INITIAL_MUTE = "MoviePlayerInitialMute"
    const val KEY_MOVIE_PLAYER_REPEATING = "MoviePlayerRepeating"

    const val KEY_SEARCH_LANG = "SearchLang"
    const val SEARCH_LANG_DEFAULT = "all"

    const val KEY_USE_FAVORITE = "UseFavorite"

    const val KEY_NOTIFICATION_RINGTONE = "NotificationRingtone"
    const val KEY_NOTIFICATION_VIBRATION = "NotificationVibration"
    const val KEY_NOTIFICATION_LED = "NotificationLED"
    const val KEY_NOTIFICATION_LED_COLOR = "NotificationLEDColor"

    const val KEY_SHOW_DM_NOTIFICATION = "ShowDMNotification"
    /**
     * This default and the other two SHOW_*_NOTIFICATION_DEFAULT values are Booleans set to true,
     * unlike the numeric defaults, which are strings.
     */
    const val SHOW_DM_NOTIFICATION_DEFAULT = true

    const val KEY_SHOW_REPLY_NOTIFICATION = "ShowReplyNotification"
    const val SHOW_REPLY_NOTIFICATION_DEFAULT = true

    const val KEY_REPLY_NOTIFICATION_TICKER_TYPE = "ReplyNotificationTickerType"
    /**
     * These are the option values for KEY_REPLY_NOTIFICATION_TICKER_TYPE. Unlike the CamelCase
     * keys they are lower-case with underscores, and String comparison is case-sensitive, so
     * "Content" would match none of them.
     */
    const val REPLY_NOTIFICATION_TICKER_TYPE_CONTENT = "content"
    const val REPLY_NOTIFICATION_TICKER_TYPE_NAME = "name"
    const val REPLY_NOTIFICATION_TICKER_TYPE_NAME_CONTENT = "name_content"

    const val KEY_SHOW_NEW_TWEET_NOTIFICATION = "ShowNewTweetNotification"
    const val SHOW_NEW_TWEET_NOTIFICATION_DEFAULT = true

    const val KEY_USE_INTERVAL_NOTIFICATION = "UseIntervalNotification"
    const val KEY_NOTIFICATION_INTERVAL_MINUTES = "NotificationIntervalMinutes"
    /**
     * Held as a string, like the other numeric defaults, so the reader must parse it: "10".toInt()
     * gives 10, while toInt() on a non-numeric string throws NumberFormatException.
     */
    const val NOTIFICATION_INTERVAL_MINUTES_DEFAULT = "10"
    const val KEY_NEXT_WORKER_RUN_AT = "NextWorkerRunAt"

    const val KEY_SHOW_FIRST_RT_ONLY_MODE = "ShowFirstRTOnlyMode"
    const val KEY_IMAGE_SAVE_DIRECTORY = "ImageSaveDirectory"
    const val KEY_SHOW_IMAGE_SAVE_CONFIRM_DIALOG = "ShowImageSaveConfirmDialog"
    const val KEY_HIDE_TAB_BAR_ON_LANDSCAPE = "HideTabBarOnLandscape"
    const val KEY_SHOW_NOTIFICATION_BUTTON = "ShowNotificationButton"
    const val KEY_SHOW_MUSHROOM_BUTTON = "ShowMushroomButton"
    /**
     * This is the only key string here that starts with a lower-case letter. Because matching is
     * case-sensitive, "ShowSoftKeyboardActivatedPlainSearchTab" would be a different key.
     */
    const val KEY_SHOW_SOFT_KEYBOARD_ACTIVATED_PLAIN_SEARCH_TAB = "showSoftKeyboardActivatedPlainSearchTab"

    const val KEY_GALLERY_ACTION = "GalleryAction"
    /**
     * Index 0 is Intent.ACTION_PICK and index 1 is Intent.ACTION_GET_CONTENT. It is a val because
     * const cannot hold an array, and since the array is mutable, writing into it changes it for
     * every reader of this object.
     */
    val GALLERY_ACTIONS = arrayOf(
            @Suppress("DEPRECATION")
            Intent.ACTION_PICK
            , Intent.ACTION_GET_CONTENT
    )

    const val KEY_HIDDEN_EVENT_LOG_TYPES = "HiddenEventLogTypes"

    const val KEY_TWITTER_CONSUMER_KEY = "TwitterConsumerKey"

    const val KEY_IMAGE_VIEWER_VERTICAL_SWIPE_TO_CLOSE = "ImageViewerVerticalSwipeToClose"

    const val KEY_IMAGE_VIEWER_BACK_ON_TAP = "ImageViewerBackOnTap"
    const val KEY_MAIN_THEME = "Theme"
    const val KEY_DARK_THEME = "DarkTheme"
    const val KEY_USE_RAW_DATA_STORE_REALM = "UseRawDataStoreRealm"
    const val KEY_RAW_DATA_STORE_TYPE = "RawDataStoreType"

    // ステータスが取得された時のスクロール位置の変化の方法。最上位で取得されたのか、それとも上側のギャップで分断されたのか
    const val KEY_SCROLL_POS_AFTER_ACQUIRED_NEW_TWEET = "ScrollPosAfterAcquiredNewTweet"
    const val KEY_SCROLL_POS_AFTER_ACQUIRED_GAP = "ScrollPosAfterAcquiredGap"

    const val KEY_VOLUME_KEY_UP_FUNCTION = "VolumeKeyUpFunction"
    const val KEY_VOLUME_KEY_DOWN_FUNCTION = "VolumeKeyDownFunction"

    const val KEY_TAP_EX_ACTION_LEFT = "TapExActionLeft"
    const val KEY_TAP_EX_ACTION_LEFT_LONG = "TapExActionLeftLong"
    const val KEY_TAP_EX_ACTION_RIGHT = "TapExActionRight"
    const val KEY_TAP_EX_ACTION_RIGHT_LONG = "TapExActionRightLong"

    const val KEY_TAP_MENU_BUTTON_FUNCTIONS_JSON_FOR_MASTODON = "MastodonTapMenuButtonFunctionsJson"
    const val KEY_TAP_MENU_BUTTON_FUNCTIONS_JSON = "TapMenuButtonFunctionsJson"
    const val KEY_SHOW_HIDE_COMPOSE_REPLY_AREA_BY_DEFAULT = "HideComposeReplyAreaByDefault"
    const val KEY_WEBVIEW_LAST_CACHE_CLEARED = "WebviewLastCacheCleared"
    const val KEY_LAST_REMEMBERED_AT_RETWEET_WITH_OFFICIAL_APP = "LastRememberedAtRetweetWithOfficialApp"
    const val KEY_LAST_REMEMBERED_AT_LIKE_WITH_OFFICIAL_APP = "LastRememberedAtLikeWithOfficialApp"
    const val KEY_AUTO_SAVE_COUNT = "AutoSaveCount"
    const val KEY_HOME_RUN_COUNT = "HomeRunCount2"

    const val KEY_AD_FREE_CAMPAIGN_EXECUTED_COUNT = "AdFreeCampaignExecutedCount"
    const val KEY_SUBSCRIBED = "Subscribed"
    const val KEY_AD_HIDE_START_DATE = "AdHideStartDate"
    const val KEY_AD_HIDE_BY_VIDEO_START_DATE = "AdHideByVideoStartDate"
    const val KEY_TWITTER_TEMPORARY_CONSUMER_KEY = "TemporaryConsumerKey"

    const val KEY_DM_TOP_DATA_ID_BASE = "DMTopDataId_"
    const val KEY_DM_TOP_DATA_LOADED_TIME = "DMTopDataLoadedTime"

    const val KEY_LAST_DM_NOTIFICATION_ID_BASE = "LastMessageNotificationId_"
    const val KEY_LAST_REPLY_NOTIFICATION_ID_BASE = "LastReplyNotificationId_"

    const val KEY_REPLY_TOP_STATUS_LOADED_TIME = "ReplyTopStatusLoadedTime"

    const val KEY_LAST_REMOTE_MESSAGE_FETCHED_TIME = "LastRemoteMessageFetchedTime"
    const val KEY_MUTE_APPS = "MuteClients"
    const val KEY_MUTE_USERS = "MuteUsers"
    const val KEY_MUTE_WORDS = "MuteWords"
    const val KEY_HASHTAGS_FOR_LIVE_TWEET_MODE = "HashtagsForLiveTweetMode"
    const val KEY_DRAFT_FILTER = "DraftFilter"

    const val KEY_INSTANCE_LABEL_COLOR_PREFIX = "LabelColorInstance"
    const val KEY_LABEL_COLOR_NAME_PREFIX = "LabelColorName"
    /**
     * "LabelColor" is a leading substring of "LabelColorInstance", "LabelColorName" and
     * "LabelColorOrder", so a startsWith check on this prefix also matches keys built from those
     * three. "CustomLabelColor" does not match.
     */
    const val KEY_LABEL_COLOR_PREFIX = "LabelColor"
    const val KEY_CUSTOM_LABEL_COLOR_PREFIX = "CustomLabelColor"
    const val KEY_LABEL_COLOR_ORDER = "LabelColorOrder"

    const val KEY_RECENT_HASHTAGS = "RecentHashtags"
    const val KEY_PROFILE_IMAGE_QUALITY = "ProfileImageQuality"

    const val KEY_FONT_PATH = "FontPath"
    const val KEY_FONT_FILENAME = "FontFilename"
    const val KEY_TOOLBAR_HEIGHT = "ToolbarHeight"
    const val KEY_TRANSPARENT_TOOLBAR = "TransparentToolbar"

    /**
     * These option values have no key of their own in this object, and stored sizes must equal
     * these capitalised strings exactly.
     */
    const val EMOJI_SIZE_DEVICE = "Device"
    const val EMOJI_SIZE_SMALL = "Small"
    const val EMOJI_SIZE_MEDIUM = "Medium"
    const val EMOJI_SIZE_LARGE = "Large"

    const val KEY_EXCLUDE_RT_FROM_SEARCH = "ExcludeRTFromSearch"

    const val QUOTE_TYPE_UNOFFICIAL_RT = "UnofficialRT"
    const val QUOTE_TYPE_QUOTE_TWEET = "QuoteTweet"
    const val KEY_SHOW_EMOJI_IME = "ShowEmojiIME"
    const val AUTO_IME_CHANGE_DELAY_TIME_MSEC = 200L

    const val KEY_HOME_PANEINFO_JSON_BASE = "HomePaneinfoJson_"

    const val KEY_UNREAD_NEW_TWEET_NOTIFICATION_LIST_JSON_BASE = "UnreadNewTweetNotificationListJson_"

    const val AUTO_SAVE_COUNT_DEFAULT = "3"
    const val KEY_UPLOAD_IMAGE_SIZE = "UploadImageSize"
    const val UPLOAD_IMAGE_SIZE_DEFAULT = "4000"
    const val KEY_UPLOAD_IMAGE_QUALITY = "UploadImageQuality"
    const val UPLOAD_IMAGE_QUALITY_DEFAULT = "90"
    const val KEY_SELECTED_PLACE_NAME = "SelectedLocationName"
    const val KEY_SELECTED_PLACE_WOEID = "SelectedLocationWoeid"
    const val KEY_SELECTED_PLACE_COUNTRY_CODE = "SelectedLocationCountryCode"
    const val KEY_PREFER_PROTOCOL = "PreferProtocol20140417"
    const val PROTOCOL_HTTP1_1 = "HTTP/1.1"
    const val PROTOCOL_HTTP2_0 = "HTTP/2.0"
    const val KEY_TWEET_GET_LIMIT = "TweetGetCount"
    const val TWEET_GET_LIMIT_DEFAULT = "30"
    const val TWITTER_OFFICIAL_GIF_DUMMY_IMAGE_SIZE = 48F
    //                0,   1,   2,   3,   4,  5, 6, 7, 8, 9,  10
    val SELECTABLE_GRAD_DIFF_LEVELS = intArrayOf(+80, +64, +48, +32, +16, 0, -16, -32, -48, -64, -80)
    val SELECTABLE_GRAD_COLOR_NAMES =
            arrayOf("Light5", "Light4", "Light3", "Light2", "Light1", "None", "Deep1", "Deep2", "Deep3", "Deep4", "Deep5")

    const val VOLUME_KEY_FUNCTION_ACCOUNT_NEXT = 0 // アカウント切替(次アカウントへ)
    const val VOLUME_KEY_FUNCTION_ACCOUNT_PREVIOUS = 2 // アカウント切替(前アカウントへ)
    /**
     * The function codes are not contiguous (-1, 0, 2, 10, 11, 20, 21, with no 1), so they cannot
     * serve as array indexes, and a stored value must equal one of them exactly.
     */
    const val VOLUME_KEY_FUNCTION_SCROLL_DOWN = 10
    const val VOLUME_KEY_FUNCTION_SCROLL_UP = 11
    const val VOLUME_KEY_FUNCTION_NEXT_TAB = 20
    const val VOLUME_KEY_FUNCTION_PREV_TAB = 21
    const val VOLUME_KEY_FUNCTION_VOLUME = -1
    /**
     * The seven entries after the first use the language_COUNTRY form with an underscore rather
     * than a hyphen, so "zh_CN" and "zh_TW" stay distinct.
     */
    val LOCALE_VALUES = arrayOf("", "en_US", "ja_JP", "ko_KR", "es_ES", "zh_CN", "zh_TW")

    // 2 days
    const val ACCOUNT_CACHE_FILE_LIMIT_SEC = 172800L
    // 100 years
    const val ACCOUNT_CACHE_FILE_LIMIT_SEC_INFINITY = 3153600000L

    // --- ad_hide
    const val AD_HIDE_TIME_DAYS = 7L //  広告非表示の有効日数
    // 有効日数から3時間を引いた時間
    const val AD_HIDE_TIME_MILLIS = AD_HIDE_TIME_DAYS * 1000 * 60 * 60 * 24 - 3 * 1000 * 60 * 60 //  広告非表示の有効時間

    // --- ad_hide_by_video
    private const val AD_HIDE_BY_VIDEO_TIME_DAYS = 3L //  広告非表示の有効日数
    // 有効日数から3時間を引いた時間
    const val AD_HIDE_BY_VIDEO_TIME_MILLIS =
            AD_HIDE_BY_VIDEO_TIME_DAYS * 1000 * 60 * 60 * 24 - 3 * 1000 * 60 * 60 //  広告非表示の有効時間
}
