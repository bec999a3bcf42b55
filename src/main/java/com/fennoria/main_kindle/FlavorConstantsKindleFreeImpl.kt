package com.fennoria.main_kindle

import android.annotation.SuppressLint
import com.fennoria.auth_api.FlavorConstants
import java.text.SimpleDateFormat
import jp.quasatro.util.MyLog

class FlavorConstantsKindleFreeImpl : FlavorConstants {
    override val myPackageName: String
        get() = "com.fennoria.kindle.free"

    /**
     * The setters are private and nothing in this class assigns these values, so in this flavor
     * they stay null.
     */
    override var googleTranslateAppStoreUrl: String? = null
        private set
    override var emojiPicker4TMarketUrl: String? = null
        private set

    override val twitterCallbackUrl: String
        get() = "twitpanekindlefree://callback"
    override val twitterOAuth2CallbackUrl: String
        get() = "twitpanekindlefree://callback2"
    override val twitterOAuth2ClientId: String
        get() = "YOUR_TWITTER_OAUTH2_CLIENT_ID"
    override val externalLogFilename: String
        get() = EXTERNAL_LOG_FILENAME

    override val storeName: String
        get() = "Amazon App Store"
    override val appPlayStoreUrl: String
        get() = "https://www.amazon.com/gp/mas/dl/android?p=com.fennoria.kindle"
    override val storeUrlHead: String
        get() = "http://www.amazon.com/gp/mas/dl/android?p="
    override val lvcPlayStoreUrl: String
        get() = "https://www.amazon.com/gp/mas/dl/android?p=jp.quasatro.videocutter"

    override val twitterConsumerKey: String
        get() = "YOUR_TWITTER_CONSUMER_KEY"
    override val twitterV2ConsumerKey: String
        get() = "YOUR_TWITTER_V2_CONSUMER_KEY"
    /**
     * This is built once at construction from the two getters. Every key listed here needs a
     * matching branch in getConsumerSecret.
     */
    override val allTwitterConsumerKeys: Array<String> = arrayOf(twitterConsumerKey, twitterV2ConsumerKey)

    /**
     * Only the V2 key gets the V2 secret. Any other string, including an unknown key, falls back
     * to the default secret.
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
         * No locale or time zone is given, so the parsed instant depends on the device's default
         * time zone.
         */
        @SuppressLint("SimpleDateFormat")
        val limitedTime = SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse("2023/01/31 23:59:59")!!.time
    }
}
