/*
 * Keeps the main account in shared preferences under Twitter-era keys plus an InstanceName key.
 * Every exposed property is read fresh from preferences on each access, so a save or removal shows
 * up at once. A missing InstanceName falls back to the twitter instance, and the instance then
 * decides the service type: twitter means Twitter, anything else means Mastodon. Saving writes all
 * six keys in one commit and removal deletes the same six, so login state, which depends only on
 * the token, follows both. The consumer-key checks compare against flavor constants injected
 * through Koin.
 */
package com.fennoria.auth_impl

import android.content.Context
import android.content.SharedPreferences

import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType

import jp.quasatro.util.MyLog

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class AccountProviderImpl(
    private val context: Context,
) : AccountProvider,
    KoinComponent {
    private val currentToken: String?
        get() = PrefUtil.getSharedPreferences().getString("TwitterToken", null)

    private val flavorConstants: FlavorConstants by inject()

    override val mainAccountId: AccountId
        get() = getMainAccountId(PrefUtil.getSharedPreferences())

    /**
     * Returns AccountId(-1) when no user id is stored, for example after removeCurrentAccount.
     */
    override fun getMainAccountId(pref: SharedPreferences): AccountId {
        // ツイッター時代のキーのままとする
        return AccountId(pref.getLong("TwitterUserId", -1L))
    }

    override val mainAccountIdWIN: AccountIdWIN
        get() {
            val pref = PrefUtil.getSharedPreferences()
            return AccountIdWIN(getMainAccountId(pref), InstanceName(pref.getString("InstanceName", InstanceName.twitter.rawValue) ?: InstanceName.twitter.rawValue))
        }

    override val mainAccountInstanceName: InstanceName
        get() {
            return InstanceName(PrefUtil.getSharedPreferences().getString("InstanceName", InstanceName.twitter.rawValue) ?: InstanceName.twitter.rawValue)
        }

    override val mainAccountScreenName: ScreenName?
        get() {
            val pref = PrefUtil.getSharedPreferences()
            val screenName = pref.getString("TwitterScreenName", null)
            return screenName?.let { ScreenName(it) }
        }

    override val mainAccountScreenNameWIN: ScreenNameWIN?
        get() {
            val pref = PrefUtil.getSharedPreferences()
            val screenName = pref.getString("TwitterScreenName", null)
            val instanceName = pref.getString("InstanceName", InstanceName.twitter.rawValue)
            // The instance name defaults to twitter when it is absent, so a missing screen name is
            // what normally makes this return null.
            return if (screenName != null && instanceName != null) {
                ScreenNameWIN(ScreenName(screenName), InstanceName(instanceName))
            } else {
                null
            }
        }

    override fun isAlreadyLogin(): Boolean {
        // Being logged in means only that a token is stored; the user id and screen name are not
        // checked.
        return currentToken != null
    }

    override fun isPremiumConsumerKey(consumerKey: String?): Boolean {
        // This is an exact string equality with the flavor's twitterV2ConsumerKey.
        return consumerKey == flavorConstants.twitterV2ConsumerKey
    }


    override fun isValidConsumerKey(): Boolean {
        // Only Twitter accounts are checked through OAuthUtil; every other service type passes.
        return when (mainAccountServiceType) {
            ServiceType.Twitter -> OAuthUtil.isValidConsumerKey()
            else -> true
        }
    }

    override val mainAccountServiceType: ServiceType
        get() {
            // For example, an absent InstanceName reads as twitter and gives ServiceType.Twitter,
            // while any other stored instance gives Mastodon.
            return if (mainAccountInstanceName == InstanceName.twitter) {
                ServiceType.Twitter
            } else {
                ServiceType.Mastodon
            }
        }

    override fun removeCurrentAccount() {
        val editor = PrefUtil.getSharedPreferences().edit()
        editor.remove("TwitterToken")
        editor.remove("TwitterTokenSecret")
        editor.remove("TwitterUserId")
        editor.remove("TwitterScreenName")
        editor.remove("TwitterConsumerKey")
        editor.remove("InstanceName")
        // commit writes synchronously, so the removal is persisted before the method returns and
        // isAlreadyLogin then reports false.
        editor.commit()
    }

    override fun saveCurrentAccountToSharedPreferences(
        userId: AccountId,
        screenNameWIN: ScreenNameWIN,
        token: String,
        tokenSecret: String,
        consumerKey: String
    ) {
        // Only the user id and screen name are logged, before and after the save, and never the
        // token values.
        MyLog.dd("[$userId][$screenNameWIN]")

        val editor = PrefUtil.getSharedPreferences().edit()
        editor.putString("TwitterToken", token)
        editor.putString("TwitterTokenSecret", tokenSecret)
        editor.putLong("TwitterUserId", userId.value)
        editor.putString("TwitterScreenName", screenNameWIN.screenName.rawValue)
        editor.putString("TwitterConsumerKey", consumerKey)
        editor.putString("InstanceName", screenNameWIN.instanceName.rawValue)
        editor.commit()

        MyLog.dd("saved [$userId][$screenNameWIN]")
    }

    override fun getMyScreenNameOfTwitter(accountId: AccountId): ScreenName? {
        // Looks up the account under the twitter instance. When none exists, it falls back to the
        // main account's stored screen name, even if the main account belongs to another instance.
        val account = AccountRepositoryImpl(context).getAccountByAccountId(accountId.withTwitterInstance)
        return if (account != null) account.screenName else mainAccountScreenName
    }
}
