package com.fennoria.auth_api

import com.fennoria.domain.AccountId

import twitter4j.Twitter

/**
 * twitter4j clients per account. An account with no stored tokens still gets a client; its calls
 * fail for lack of credentials.
 */
interface TwitterInstanceProvider {
    /**
     * The main account's client.
     */
    fun getTwitterInstance(): Twitter

    /**
     * The account's OAuth 1.0a client.
     */
    fun getTwitterInstance(accountId: AccountId): Twitter

    /**
     * The account's OAuth 2.0 client, refreshing and saving its token first when it has expired.
     */
    fun getTwitterOAuth2InstanceWithTokenRefreshIfExpired(accountId: AccountId): Twitter
}
