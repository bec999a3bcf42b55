package com.fennoria.auth_api;

import com.fennoria.domain.AccountId;
import com.fennoria.domain.AccountIdWIN;
import com.fennoria.domain.InstanceName;
import com.fennoria.domain.ScreenName;
import com.fennoria.domain.ScreenNameWIN;
import com.fennoria.domain.TPAccount;

import twitter4j.OAuth2TokenProvider;

interface AccountRepository {

    fun getAccounts(): List<TPAccount>
    /**
     * Lookups return a nullable TPAccount, so callers must handle an id or name with no stored
     * account.
     */
    fun getAccountByAccountId(mixedAccountId: AccountIdWIN): TPAccount?
    fun getAccountByScreenName(mixedScreenName: ScreenNameWIN): TPAccount?
    fun getAccountCount(): Int
    fun moveAccount(fromIndex: Int, toIndex: Int)
    fun addNewAccount(
            accountId: AccountId,
            screenName: ScreenName,
            instanceName: InstanceName,
            oauthToken: String,
            accessTokenSecret: String,
            optMastodonClientKey: String,
    )

    fun deleteAccount(accountId: AccountId): Boolean
    /**
     * Takes a twitter4j OAuth2 token result, or null to clear the OAuth2 info, and reports the
     * outcome as a Boolean that callers should check.
     */
    fun updateAccountOAuth2Info(accountId: AccountId, authResult: OAuth2TokenProvider.Result?): Boolean
}
