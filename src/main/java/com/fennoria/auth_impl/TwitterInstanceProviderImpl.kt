package com.fennoria.auth_impl

import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.auth_api.TwitterInstanceProvider
import com.fennoria.domain.AccountId

import jp.quasatro.util.MyLog

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import twitter4j.OAuth2TokenProvider
import twitter4j.Twitter
import twitter4j.TwitterFactory
import twitter4j.conf.ConfigurationBuilder

/**
 * Builds the clients on twitter4j's own configuration (twitter4j.properties and system properties:
 * REST and OAuth base URLs, HTTP settings), adding the account's credentials, the JSON store
 * (raw JSON is kept for the database) and extended tweet mode.
 */
class TwitterInstanceProviderImpl : TwitterInstanceProvider, KoinComponent {
    private val flavorConstants: FlavorConstants by inject()
    private val accountProvider: AccountProvider by inject()
    private val accountRepository: AccountRepository by inject()

    override fun getTwitterInstance(): Twitter = getTwitterInstance(accountProvider.mainAccountId)

    /**
     * An account stored without a consumer key uses the flavor's key.
     */
    override fun getTwitterInstance(accountId: AccountId): Twitter {
        // the default id stands for the main account
        val account = accountRepository.getAccountByAccountId((if (accountId.isDefaultAccountId()) accountProvider.mainAccountId else accountId).withTwitterInstance)
        val consumerKey = account?.consumerKey?.takeIf { it.isNotEmpty() } ?: flavorConstants.twitterConsumerKey
        val builder = newConfigurationBuilder()
            .setOAuthConsumerKey(consumerKey)
            .setOAuthConsumerSecret(flavorConstants.getConsumerSecret(consumerKey))
        if (account != null) {
            builder.setOAuthAccessToken(account.token).setOAuthAccessTokenSecret(account.tokenSecret)
        }
        return TwitterFactory(builder.build()).instance
    }

    /**
     * The OAuth2 user token goes out as a bearer token; the app is a public client, so it has no
     * secret.
     */
    override fun getTwitterOAuth2InstanceWithTokenRefreshIfExpired(accountId: AccountId): Twitter {
        var account = accountRepository.getAccountByAccountId(accountId.withTwitterInstance)
        val expiredAt = account?.oauth2ExpiredAt
        val refreshToken = account?.oauth2RefreshToken
        if (expiredAt != null && refreshToken != null && System.currentTimeMillis() >= expiredAt) {
            MyLog.dd("refresh OAuth2 token [$accountId]")
            val result = OAuth2TokenProvider(newConfigurationBuilder().build())
                .refreshToken(flavorConstants.twitterOAuth2ClientId, refreshToken)
            accountRepository.updateAccountOAuth2Info(accountId, result)
            account = accountRepository.getAccountByAccountId(accountId.withTwitterInstance)
        }
        val builder = newConfigurationBuilder()
            .setApplicationOnlyAuthEnabled(true)
            .setOAuthConsumerKey(flavorConstants.twitterOAuth2ClientId)
            .setOAuthConsumerSecret("")
            .setOAuth2TokenType("bearer")
            .setOAuth2AccessToken(account?.oauth2AccessToken)
        return TwitterFactory(builder.build()).instance
    }

    // twitter4j 4.0.7 reads no upload URL setting: media uploads go to the REST base URL set.
    private fun newConfigurationBuilder(): ConfigurationBuilder =
        ConfigurationBuilder().setJSONStoreEnabled(true).setTweetModeExtended(true)
            .apply { System.getProperty("twitter4j.restBaseURL")?.let { setUploadBaseURL(it) } }
}
