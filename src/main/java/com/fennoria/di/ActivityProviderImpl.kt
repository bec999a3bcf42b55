package com.fennoria.di

import android.content.Context
import android.content.Intent
import com.fennoria.FennoRia
import com.fennoria.classic_browser.ClassicBrowserActivity
import com.fennoria.compose.MessageComposeActivity
import com.fennoria.compose.TweetComposeActivity
import com.fennoria.config_impl.ui.ConfigActivity
import com.fennoria.db_api.DBCache
import com.fennoria.domain.AccountId
import com.fennoria.domain.DeckType
import com.fennoria.domain.ScreenName
import com.fennoria.imageviewer.ImageViewerActivity
import com.fennoria.list_edit.ListEditActivity
import com.fennoria.login.ui.LoginActivity
import com.fennoria.login.ui.OAuth2Activity
import com.fennoria.login.ui.OAuthActivity
import com.fennoria.login_mastodon.ui.LoginToMastodonActivity
import com.fennoria.main.ui.RestartActivity
import com.fennoria.main.ui.TextSelectorActivity
import com.fennoria.main.ui.TweetSelectActivity
import com.fennoria.movieplayer.MoviePlayerActivity
import com.fennoria.network_waterfall_chart.NetworkWaterfallChartActivity
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_api.ImageViewerMediaParam
import jp.quasatro.util.MyLog
import twitter4j.User

/**
 * Builds the Intents that open each screen. Extra keys are plain strings and must match exactly
 * what each target activity reads, including case ("ConfigMode", "CallbackUrl").
 */
class ActivityProviderImpl : ActivityProvider {
    override fun createConfigActivityIntent(context: Context, configMode: Int): Intent {
        val intent = Intent(context, ConfigActivity::class.java)
        intent.putExtra("ConfigMode", configMode)
        return intent
    }

    override fun createImageViewerActivityIntent(context: Context, param: ImageViewerMediaParam): Intent {
        return ImageViewerActivity.createIntent(context, param)
    }

    override fun createInternalClassicBrowserIntent(context: Context, url: String, browserUrl: String?): Intent {
        // The logged values include the full URLs.
        MyLog.dd("url[$url], browserUrl[$browserUrl]")
        val intent = Intent(context, ClassicBrowserActivity::class.java)
        intent.putExtra("LOCATION", url)
        // browserUrl may be null; the extra is still put, so the receiver sees the key with a null
        // value.
        intent.putExtra("BROWSER_URL", browserUrl)
        return intent
    }

    override fun createListEditActivityIntent(context: Context, listId: Long): Intent {
        val intent = Intent(context, ListEditActivity::class.java)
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
        // With no target given, this opens the home deck for the default account.
        return createMainActivityIntent(context, DeckType.HOME, AccountId.DEFAULT)
    }

    override fun createMainActivityIntent(context: Context, paneType: DeckType, accountId: AccountId): Intent {
        val intent = Intent(context, FennoRia::class.java)
        // The deck type is stored as its raw value, so the receiver must map it back to DeckType.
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
        // The user object is cached by screen name only when one is given. Only the screen name
        // travels in the intent.
        user?.let { DBCache.sUserCacheByScreenName.put(screenName, it) }
        val intent = createMainActivityIntent(context, DeckType.USERTIMELINE, accountId)
        // Asks the user timeline to open on its media tab.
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
        val intent = Intent(context, MessageComposeActivity::class.java)
        intent.putExtra("ACCOUNT_ID", accountId.value)
        intent.putExtra("RECIPIENT_SCREEN_NAME", recipientScreenName.screenName)
        intent.putExtra("RECIPIENT_ID", recipientId)
        // A negative replyToMessageId means "not a reply". The extra is then left out entirely, so
        // the receiver sees a missing key rather than a sentinel.
        if (replyToMessageId >= 0) {
            intent.putExtra("REPLY_TO_MESSAGE_ID", replyToMessageId)
        }
        return intent
    }

    override fun createMoviePlayerActivityIntent(context: Context, url: String, movieUrl: String, title: String): Intent {
        val intent = Intent(context, MoviePlayerActivity::class.java)
        intent.putExtra("LOCATION", url)
        intent.putExtra("MOVIE_URL", movieUrl)
        intent.putExtra("TITLE", title)
        return intent
    }

    override fun createNetworkWaterfallChartActivity(context: Context, createdAt: Long): Intent {
        val intent = Intent(context, NetworkWaterfallChartActivity::class.java)
        intent.putExtra("CREATED_AT", createdAt)
        return intent
    }

    override fun createOAuth2ActivityIntent(context: Context): Intent {
        return Intent(context, OAuth2Activity::class.java)
    }

    override fun createOAuthActivityIntent(context: Context, forceLogin: Boolean, callbackUrl: String): Intent {
        val intent = Intent(context, OAuthActivity::class.java)
        // When forceLogin is true, login is requested even if a session may already exist.
        intent.putExtra("FORCE_LOGIN", forceLogin)
        intent.putExtra("CallbackUrl", callbackUrl)
        return intent
    }

    override fun createRestartActivityIntent(context: Context): Intent {
        return RestartActivity.createIntent(context)
    }

    override fun createTextSelectorActivityIntent(context: Context, text: String): Intent {
        val intent = Intent(context, TextSelectorActivity::class.java)
        intent.putExtra("TEXT", text)
        return intent
    }

    override fun createTweetComposeActivityIntent(context: Context?, accountId: AccountId): Intent {
        val intent = Intent(context, TweetComposeActivity::class.java)
        intent.putExtra("ACCOUNT_ID", accountId.value)
        return intent
    }

    override fun createTweetSelectActivityIntent(context: Context, firstVisiblePosition: Int, positionY: Int, showFollowCount: Boolean): Intent {
        val intent = Intent(context, TweetSelectActivity::class.java)
        // The list scroll state is passed so the selector can restore the same position.
        intent.putExtra("FIRST_VISIBLE_POSITION", firstVisiblePosition)
        intent.putExtra("POSITION_Y", positionY)
        intent.putExtra("SHOW_FOLLOW_COUNT", showFollowCount)
        return intent
    }

    override fun setImageViewerActivityEnabledState(context: Context, enabled: Boolean) {
        ImageViewerActivity.setImageViewerActivityEnabledState(context, enabled)
    }

}
