/*
 * Initializes Twitter Kit for this build from the consumer key and secret in the flavor constants.
 * The constants come from the context's auth instance provider. Twitter Kit should be set up here
 * before any other Twitter Kit call is made.
 */
package com.fennoria.main_kindle

import android.content.Context
import com.fennoria.auth_api.di.asAuthInstanceProvider
import com.fennoria.main.TwitterKitCompat
import com.twitter.sdk.android.core.Twitter
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterConfig

class TwitterKitCompatKindleFreeImpl: TwitterKitCompat {
    override fun setupTwitterKit(context: Context) {
        val flavorConstants = context.asAuthInstanceProvider().getFlavorConstants()
        val consumerKey = flavorConstants.getTwitterConsumerKey()
        // The secret is looked up by the same key, so both credentials come from one matching
        // pair.
        val config = TwitterConfig.Builder(context)
            .twitterAuthConfig(
                TwitterAuthConfig(
                    consumerKey,
                    flavorConstants.getConsumerSecret(consumerKey)
                )
            )
            .build()
        Twitter.initialize(config)
    }
}
