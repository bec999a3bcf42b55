package com.fennoria.auth_impl

import com.fennoria.auth_api.FlavorConstants
import com.fennoria.common.Pref
import com.fennoria.common.util.PrefUtil

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object OAuthUtil : KoinComponent {
    private val flavorConstants: FlavorConstants by inject()

    /**
     * True when the saved Twitter consumer key is one of the flavor's keys; false when none is
     * saved.
     */
    fun isValidConsumerKey(): Boolean {
        val consumerKey = PrefUtil.getSharedPreferences().getString(Pref.KEY_TWITTER_CONSUMER_KEY, null) ?: return false
        return flavorConstants.allTwitterConsumerKeys.contains(consumerKey)
    }
}
