/*
 * Supplies this build flavor's fixed configuration: package name, OAuth callback URIs, store
 * links, app and file names, and the Twitter consumer keys and secrets. getConsumerSecret pairs
 * each key with its secret, and getAllTwitterConsumerKeys lists the keys it recognises.
 */
package com.fennoria.main_kindle

import android.annotation.SuppressLint
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.main_kindle_free.R
import java.text.SimpleDateFormat
import jp.quasatro.util.MyLog

class FlavorConstantsKindleFreeImpl : FlavorConstants {
    override fun getMyPackageName(): String = "com.fennoria.kindle.free"

    /**
     * This flavor has no store links for these apps.
     */
    override fun getGoogleTranslateAppStoreUrl(): String? = null
    override fun getEmojiPicker4TMarketUrl(): String? = null

    /**
     * The OAuth 1 and OAuth 2 callbacks share a scheme and differ only in the part after it, which
     * is what tells the two flows apart.
     */
    override fun getTwitterCallbackUrl(): String = "twitpanekindlefree://callback"
    override fun getTwitterOAuth2CallbackUrl(): String = "twitpanekindlefree://callback2"
    override fun getTwitterOAuth2ClientId(): String = "YOUR_TWITTER_OAUTH2_CLIENT_ID"
    override fun getExternalLogFilename(): String = EXTERNAL_LOG_FILENAME

    override fun getStoreName(): String = "Amazon App Store"
    override fun getAppPlayStoreUrl(): String = "https://www.amazon.com/gp/mas/dl/android?p=com.fennoria.kindle"
    /**
     * Unlike the full URLs around it, this is a prefix that only forms a link once a package name
     * is appended.
     */
    override fun getStoreUrlHead(): String = "http://www.amazon.com/gp/mas/dl/android?p="
    override fun getLvcPlayStoreUrl(): String = "https://www.amazon.com/gp/mas/dl/android?p=jp.quasatro.videocutter"

    override fun getTwitterConsumerKey(): String = "YOUR_TWITTER_CONSUMER_KEY"
    override fun getTwitterV2ConsumerKey(): String = "YOUR_TWITTER_V2_CONSUMER_KEY"
    /**
     * Filled once during construction by calling the two getters. The same array instance is
     * returned on every call, so a caller that writes into it changes what later callers see.
     */
    private val allTwitterConsumerKeys: Array<String> = arrayOf(getTwitterConsumerKey(), getTwitterV2ConsumerKey())
    override fun getAllTwitterConsumerKeys(): Array<String> = allTwitterConsumerKeys

    override fun getLauncherDrawableRes(): Int = R.drawable.ic_launcher
    override fun getMastodonAppName(): String = "FennoRia for Kindle"
    override fun getMastodonCallbackUrl(): String = "fennoriakindlefree://mastodon_callback"
    override fun getExternalFileDirname(): String = "FennoRia"
    override fun getAppNameForExportFile(): String = "fennoria_kindle_free"

    /**
     * Only an exact match with the V2 key selects the V2 secret; every other input, including an
     * unknown or empty key, gets the standard secret. For example, passing the V2 key logs "use
     * premium cs" and returns TWITTER_V2_CONSUMER_SECRET.
     */
    override fun getConsumerSecret(consumerKey: String): String {
        val consumerSecret: String
        if (consumerKey == twitterV2ConsumerKey) {
            MyLog.dd("use premium cs")
            consumerSecret = TWITTER_V2_CONSUMER_SECRET
        } else {
            MyLog.dd("use kindle cs")
            consumerSecret = TWITTER_CONSUMER_SECRET
        }
        return consumerSecret
    }

    companion object {
        const val TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET"
        const val TWITTER_V2_CONSUMER_SECRET = "YOUR_TWITTER_V2_CONSUMER_SECRET"

        const val EXTERNAL_LOG_FILENAME = "log_kindle_free.txt"

        /**
         * Parsed once, when the companion object loads, in the device's default time zone, and
         * stored as epoch milliseconds; the !! throws if parsing returns null.
         */
        @SuppressLint("SimpleDateFormat")
        val limitedTime = SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse("2023/01/31 23:59:59")!!.time
    }
}
