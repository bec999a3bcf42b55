/*
 * Maps each navigation request in ActivityProvider to an Android Intent. Screens whose class is
 * referenced here are built with Intent(context, X::class.java) or the target's own createIntent,
 * and the rest go through screenIntent, which addresses the activity by package and class-name
 * strings. Every main-screen variant funnels through the three-argument createMainActivityIntent,
 * so FENNORIA_TYPE and ACCOUNT_ID are set first. The Twitter and Mastodon variants then add
 * TARGET_DATA or INSTANCE_NAME on top. Besides building Intents, one method writes a user into
 * DBCache and another toggles the image viewer component through PackageManager.
 */
package com.fennoria.di

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.fennoria.FennoRia
import com.fennoria.db_api.DBCache
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.DeckType
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.login.ui.LoginActivity
import com.fennoria.login.ui.OAuth2Activity
import com.fennoria.login.ui.OAuthActivity
import com.fennoria.login_mastodon.ui.LoginToMastodonActivity
import com.fennoria.main.ui.RestartActivity
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_api.ImageViewerMediaParam
import jp.quasatro.util.MyLog
import twitter4j.User

/**
 * Builds the Intents that open each screen. Extra keys are plain strings and must match exactly
 * what each target activity reads, including case ("ConfigMode", "CallbackUrl").
 *
 * The screens that are not in this build yet are named by their class names (screenIntent):
 * the Intent is the one Intent(context, TheActivity::class.java) makes.
 */
class ActivityProviderImpl : ActivityProvider {
    /**
     * Builds the component from this app's package name plus a fully qualified class string, so
     * the target class is never referenced in this file. context!! throws NullPointerException on
     * null, including when it is reached from the overloads that accept Context?.
     */
    private fun screenIntent(context: Context?, className: String): Intent =
        Intent().setClassName(context!!.packageName, className)

    override fun createConfigActivityIntent(context: Context, configMode: Int): Intent {
        // ConfigMode goes in as an Int extra, so the receiver has to read it as an Int under
        // exactly this key.
        val intent = screenIntent(context, "com.fennoria.config_impl.ui.ConfigActivity")
        intent.putExtra("ConfigMode", configMode)
        return intent
    }

    /**
     * The media parameter travels as the String form of its JSON in IMAGE_VIEWER_MEDIA_PARAM, not
     * as the param object itself.
     */
    override fun createImageViewerActivityIntent(context: Context, param: ImageViewerMediaParam): Intent {
        // ImageViewerActivity.createIntent(context, param) once the image viewer is in the build
        return screenIntent(context, IMAGE_VIEWER_ACTIVITY)
            .putExtra("IMAGE_VIEWER_MEDIA_PARAM", param.toJson().toString())
    }

    override fun createInternalClassicBrowserIntent(context: Context, url: String, browserUrl: String?): Intent {
        // browserUrl may be null, and BROWSER_URL is still put in that case, with a null value.
        MyLog.dd("url[$url], browserUrl[$browserUrl]")
        val intent = screenIntent(context, "com.fennoria.classic_browser.ClassicBrowserActivity")
        intent.putExtra("LOCATION", url)
        intent.putExtra("BROWSER_URL", browserUrl)
        return intent
    }

    override fun createListEditActivityIntent(context: Context, listId: Long): Intent {
        val intent = screenIntent(context, "com.fennoria.list_edit.ListEditActivity")
        // TARGET_LIST_ID is a Long extra, the same key that createMstListEditActivityIntent uses.
        intent.putExtra("TARGET_LIST_ID", listId)
        return intent
    }

    override fun createLoginActivityIntent(context: Context, callbackUrl: String): Intent {
        return LoginActivity.createIntent(context, callbackUrl)
    }

    override fun createLoginToMastodonActivityIntent(context: Context): Intent {
        return LoginToMastodonActivity.createIntent(context)
    }

    override fun createMainActivityIntent(context: Context): Intent {
        // With no arguments the main screen opens on the HOME deck for AccountId.DEFAULT.
        return createMainActivityIntent(context, DeckType.HOME, AccountId.DEFAULT)
    }

    override fun createMainActivityIntent(context: Context, paneType: DeckType, accountId: AccountId): Intent {
        // The main screen is FennoRia itself, referenced by class. The deck goes in as its
        // rawValue and the account as its value, and every other main-screen method builds on this
        // Intent.
        val intent = Intent(context, FennoRia::class.java)
        intent.putExtra("FENNORIA_TYPE", paneType.rawValue)
        intent.putExtra("ACCOUNT_ID", accountId.value)
        return intent
    }

    override fun createMainActivityIntentForTweet(context: Context, accountId: AccountId, tweetId: Long): Intent {
        val intent = createMainActivityIntent(context, DeckType.TWEET_DETAIL, accountId)
        // TARGET_DATA is always a String. Here it carries the tweet id; for USERTIMELINE it
        // carries a screen name. Its meaning depends on FENNORIA_TYPE.
        intent.putExtra("TARGET_DATA", tweetId.toString())
        return intent
    }

    override fun createMainActivityMediaOnlyUserTimelineIntent(
        context: Context,
        accountId: AccountId,
        user: User?,
        screenName: ScreenName
    ): Intent {
        MyLog.dd("create media only user timeline intent for [$screenName]")
        // A non-null user is cached under the same screen name that goes into TARGET_DATA below. A
        // null user leaves the cache untouched, and the Intent is built the same way.
        user?.let { DBCache.sUserCacheByScreenName.put(screenName, it) }
        val intent = createMainActivityIntent(context, DeckType.USERTIMELINE, accountId)
        // SHOW_MEDIA_TAB is set only here, and the other main-screen Intents leave it absent.
        intent.putExtra("SHOW_MEDIA_TAB", true)
        intent.putExtra("TARGET_DATA", screenName.screenName)
        return intent
    }

    override fun createMessageComposeActivityIntent(
        context: Context?,
        accountId: AccountId,
        recipientScreenName: ScreenName,
        recipientId: Long,
        replyToMessageId: Long
    ): Intent {
        // context is nullable in this signature, but screenIntent dereferences it with !!, so a
        // null context still throws.
        val intent = screenIntent(context, "com.fennoria.compose.MessageComposeActivity")
        intent.putExtra("ACCOUNT_ID", accountId.value)
        intent.putExtra("RECIPIENT_SCREEN_NAME", recipientScreenName.screenName)
        intent.putExtra("RECIPIENT_ID", recipientId)
        // A negative id means no reply. For example, -1 skips the extra entirely, so the compose
        // screen finds REPLY_TO_MESSAGE_ID absent rather than -1. Zero and above are passed
        // through.
        if (replyToMessageId >= 0) {
            intent.putExtra("REPLY_TO_MESSAGE_ID", replyToMessageId)
        }
        return intent
    }

    override fun createMoviePlayerActivityIntent(context: Context, url: String, movieUrl: String, title: String): Intent {
        val intent = screenIntent(context, "com.fennoria.movieplayer.MoviePlayerActivity")
        intent.putExtra("LOCATION", url)
        intent.putExtra("MOVIE_URL", movieUrl)
        intent.putExtra("TITLE", title)
        return intent
    }

    override fun createNetworkWaterfallChartActivity(context: Context, createdAt: Long): Intent {
        val intent = screenIntent(context, "com.fennoria.network_waterfall_chart.NetworkWaterfallChartActivity")
        // CREATED_AT is a Long extra and is passed through without any check.
        intent.putExtra("CREATED_AT", createdAt)
        return intent
    }

    override fun createOAuth2ActivityIntent(context: Context): Intent {
        // The OAuth2 screen gets no extras, unlike OAuthActivity below, which needs both
        // FORCE_LOGIN and a callback URL.
        return Intent(context, OAuth2Activity::class.java)
    }

    override fun createOAuthActivityIntent(context: Context, forceLogin: Boolean, callbackUrl: String): Intent {
        val intent = Intent(context, OAuthActivity::class.java)
        intent.putExtra("FORCE_LOGIN", forceLogin)
        intent.putExtra("CallbackUrl", callbackUrl)
        return intent
    }

    override fun createRestartActivityIntent(context: Context): Intent {
        return RestartActivity.createIntent(context)
    }

    override fun createTextSelectorActivityIntent(context: Context, text: String): Intent {
        val intent = screenIntent(context, "com.fennoria.main.ui.TextSelectorActivity")
        intent.putExtra("TEXT", text)
        return intent
    }

    override fun createTweetComposeActivityIntent(context: Context?, accountId: AccountId): Intent {
        val intent = screenIntent(context, "com.fennoria.compose.TweetComposeActivity")
        intent.putExtra("ACCOUNT_ID", accountId.value)
        return intent
    }

    override fun createTweetSelectActivityIntent(context: Context, firstVisiblePosition: Int, positionY: Int, showFollowCount: Boolean): Intent {
        val intent = screenIntent(context, "com.fennoria.main.ui.TweetSelectActivity")
        intent.putExtra("FIRST_VISIBLE_POSITION", firstVisiblePosition)
        intent.putExtra("POSITION_Y", positionY)
        intent.putExtra("SHOW_FOLLOW_COUNT", showFollowCount)
        return intent
    }

    /**
     * Uses the same IMAGE_VIEWER_ACTIVITY name as createImageViewerActivityIntent, so this toggles
     * the component that Intent targets. DONT_KILL_APP keeps the running process alive after the
     * setting changes.
     */
    override fun setImageViewerActivityEnabledState(context: Context, enabled: Boolean) {
        // ImageViewerActivity.setImageViewerActivityEnabledState once the image viewer is in the build
        context.packageManager.setComponentEnabledSetting(
            ComponentName(context.packageName, IMAGE_VIEWER_ACTIVITY),
            if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
    }

    override fun createMainActivityIntentForMastodon(context: Context, deckType: DeckType, accountIdWIN: AccountIdWIN): Intent {
        // Starts from the shared main-screen Intent with the bare account id, then adds the
        // instance name that accountIdWIN carries alongside it.
        val intent = createMainActivityIntent(context, deckType, accountIdWIN.accountId)
        intent.putExtra("INSTANCE_NAME", accountIdWIN.instanceName.rawValue)
        return intent
    }

    override fun createMainActivityIntentForToot(context: Context, deckType: DeckType, accountIdWIN: AccountIdWIN, statusId: Long): Intent {
        val intent = createMainActivityIntentForMastodon(context, deckType, accountIdWIN)
        // The status id goes in as a decimal string, for example 109 becomes "109". Unlike the
        // tweet variant, the deck type comes from the caller and is not forced to TWEET_DETAIL.
        intent.putExtra("TARGET_DATA", statusId.toString())
        return intent
    }

    override fun createTootComposeActivityIntent(context: Context, accountIdWIN: AccountIdWIN): Intent {
        val intent = screenIntent(context, "com.fennoria.compose.MstComposeActivity")
        // The two parts of accountIdWIN travel as separate extras, under the same ACCOUNT_ID and
        // INSTANCE_NAME keys that the Mastodon main-screen and list-edit Intents use.
        intent.putExtra("ACCOUNT_ID", accountIdWIN.accountId.value)
        intent.putExtra("INSTANCE_NAME", accountIdWIN.instanceName.rawValue)
        return intent
    }

    override fun createCustomEmojiPickerActivityIntent(context: Context, instanceName: InstanceName): Intent {
        val intent = screenIntent(context, "com.fennoria.custom_emoji_picker.CustomEmojiPickerActivity")
        intent.putExtra("INSTANCE_NAME", instanceName.rawValue)
        return intent
    }

    override fun createMstListEditActivityIntent(context: Context, listId: Long, accountIdWIN: AccountIdWIN): Intent {
        // -1: a new list
        val intent = screenIntent(context, "com.fennoria.list_edit.MstListEditActivity")
        intent.putExtra("TARGET_LIST_ID", listId)
        intent.putExtra("ACCOUNT_ID", accountIdWIN.accountId.value)
        intent.putExtra("INSTANCE_NAME", accountIdWIN.instanceName.rawValue)
        return intent
    }

    companion object {
        /**
         * Shared by the image viewer Intent and the enable toggle, so both always name one
         * component.
         */
        private const val IMAGE_VIEWER_ACTIVITY = "com.fennoria.imageviewer.ImageViewerActivity"
    }
}
