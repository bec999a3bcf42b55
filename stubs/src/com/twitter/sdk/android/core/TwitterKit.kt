// Stand-in for the Twitter Kit sign-in library, which is not served here: only the members this
// program calls. It keeps the configuration it is given and talks to no server.
package com.twitter.sdk.android.core

import android.content.Context

class TwitterAuthConfig(val consumerKey: String, val consumerSecret: String)

class TwitterConfig private constructor(val context: Context, val twitterAuthConfig: TwitterAuthConfig?) {

    class Builder(context: Context) {
        private val context = context.applicationContext ?: context
        private var authConfig: TwitterAuthConfig? = null

        fun twitterAuthConfig(authConfig: TwitterAuthConfig): Builder = apply { this.authConfig = authConfig }

        fun build(): TwitterConfig = TwitterConfig(context, authConfig)
    }
}

object Twitter {
    /**
     * The configuration of the last initialize call.
     */
    var config: TwitterConfig? = null
        private set

    @JvmStatic
    fun initialize(config: TwitterConfig) {
        this.config = config
    }
}
