/*
 * Defines the contract for the single current main account: reading its id, instance name, screen
 * name and service type, checking login and consumer-key status, and saving or removing its stored
 * credentials.
 */
package com.fennoria.auth_api

import android.content.SharedPreferences

import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount

interface AccountProvider {
    val mainAccountInstanceName: InstanceName
    val mainAccountIdWIN: AccountIdWIN
    val mainAccountId: AccountId
    val mainAccountScreenName: ScreenName?
    val mainAccountScreenNameWIN: ScreenNameWIN?
    val mainAccountServiceType: ServiceType

    fun isAlreadyLogin(): Boolean
    fun isValidConsumerKey(): Boolean
    fun isPremiumConsumerKey(consumerKey: String?): Boolean
    fun removeCurrentAccount()

    /**
     * This convenience overload unpacks a TPAccount into its five stored fields and delegates to
     * the explicit overload, so implementations only need to provide that one.
     */
    fun saveCurrentAccountToSharedPreferences(account: TPAccount) {
        saveCurrentAccountToSharedPreferences(account.accountId, account.screenNameWIN, account.token, account.tokenSecret, account.consumerKey)
    }
    fun saveCurrentAccountToSharedPreferences(userId: AccountId, screenNameWIN: ScreenNameWIN, token: String, tokenSecret: String, consumerKey: String)

    fun getMyScreenNameOfTwitter(accountId: AccountId): ScreenName?

    fun getMainAccountId(pref: SharedPreferences): AccountId
}
