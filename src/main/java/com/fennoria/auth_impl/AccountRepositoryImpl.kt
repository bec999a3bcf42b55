/*
 * Keeps the account list as one JSON array string under a single preference key, read and written
 * whole. Every read parses the full array into TPAccount values, and every change loads the list,
 * edits a mutable copy and writes all of it back. Changes hold the shared LOCK for that whole
 * load-edit-save run, so two changes cannot overwrite each other. Reads take no lock and see the
 * last committed write. The list keeps its stored order, and new accounts go to the end.
 */
package com.fennoria.auth_impl

import android.content.Context

import com.fennoria.auth_api.AccountRepository
import com.fennoria.common.Pref
import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.TPAccount

import org.json.JSONArray
import org.json.JSONObject

import twitter4j.OAuth2TokenProvider

/**
 * The ordered account list, kept as one JSON array in the default SharedPreferences. The current
 * account's own keys (TwitterToken etc.) are AccountProviderImpl's.
 */
@Suppress("UNUSED_PARAMETER")
class AccountRepositoryImpl(context: Context) : AccountRepository {

    /**
     * Each call parses the stored JSON again, so no list is cached between calls.
     */
    override fun getAccounts(): List<TPAccount> = load()

    override fun getAccountByAccountId(mixedAccountId: AccountIdWIN): TPAccount? =
        load().firstOrNull { it.accountIdWIN == mixedAccountId }

    override fun getAccountByScreenName(mixedScreenName: ScreenNameWIN): TPAccount? =
        load().firstOrNull { it.screenNameWIN == mixedScreenName }

    override fun getAccountCount(): Int = load().size

    override fun moveAccount(fromIndex: Int, toIndex: Int) {
        synchronized(LOCK) {
            val accounts = load().toMutableList()
            // toIndex counts positions after the removal. For [A,B,C], moving 0 to 2 gives [B,C]
            // and then [B,C,A]. An index out of range throws before save, so the stored list is
            // left as it was.
            accounts.add(toIndex, accounts.removeAt(fromIndex))
            save(accounts)
        }
    }

    /**
     * A Twitter account keeps the consumer key it was authorized with (pref TemporaryConsumerKey
     * during an authorization, else TwitterConsumerKey; empty means the flavor's key); a Mastodon
     * account keeps its client key there. Adding an account that is already stored replaces its
     * tokens in place and keeps its OAuth2 info.
     */
    override fun addNewAccount(
        accountId: AccountId,
        screenName: ScreenName,
        instanceName: InstanceName,
        oauthToken: String,
        accessTokenSecret: String,
        optMastodonClientKey: String,
    ) {
        synchronized(LOCK) {
            val consumerKey = if (instanceName.isTwitter()) {
                val pref = PrefUtil.getSharedPreferences()
                pref.getString(Pref.KEY_TWITTER_TEMPORARY_CONSUMER_KEY, null)
                    ?: pref.getString(Pref.KEY_TWITTER_CONSUMER_KEY, null) ?: ""
            } else {
                optMastodonClientKey
            }
            val accounts = load().toMutableList()
            // An account matches only on its id and instance together, so the same numeric id on
            // another instance is a separate entry.
            val index = accounts.indexOfFirst { it.accountIdWIN == accountId.withInstance(instanceName) }
            val old = accounts.getOrNull(index)
            val account = TPAccount(
                oauthToken, accessTokenSecret, accountId, ScreenNameWIN(screenName, instanceName), consumerKey,
                old?.oauth2AccessToken, old?.oauth2RefreshToken, old?.oauth2Scopes, old?.oauth2ExpiredAt
            )
            // index is -1 when there is no match, and the account is then appended. Otherwise it
            // keeps its place in the list.
            if (index == -1) accounts.add(account) else accounts[index] = account
            save(accounts)
        }
    }

    override fun deleteAccount(accountId: AccountId): Boolean {
        synchronized(LOCK) {
            val accounts = load().toMutableList()
            // This matches on the id alone, so it removes every entry with that id on any
            // instance. The list is saved even when nothing was removed.
            val removed = accounts.removeAll { it.accountId == accountId }
            save(accounts)
            return removed
        }
    }

    /**
     * For the Twitter account with this id; false when there is none.
     */
    override fun updateAccountOAuth2Info(accountId: AccountId, authResult: OAuth2TokenProvider.Result?): Boolean {
        synchronized(LOCK) {
            val accounts = load().toMutableList()
            val index = accounts.indexOfFirst { it.accountIdWIN == accountId.withTwitterInstance }
            if (index == -1) return false
            val old = accounts[index]
            // A null authResult clears all four OAuth2 fields. A result with no refresh token
            // keeps the old one.
            accounts[index] = old.copy(
                oauth2AccessToken = authResult?.accessToken,
                oauth2RefreshToken = authResult?.let { it.refreshToken ?: old.oauth2RefreshToken },
                oauth2Scopes = authResult?.scope,
                oauth2ExpiredAt = authResult?.let { System.currentTimeMillis() + it.expiresIn * 1000 },
            )
            save(accounts)
            return true
        }
    }

    private fun load(): List<TPAccount> {
        // When the key is missing, the result is an empty list. Text that is not valid JSON throws
        // JSONException.
        val text = PrefUtil.getSharedPreferences().getString(KEY_ACCOUNTS, null) ?: return emptyList()
        val array = JSONArray(text)
        return (0 until array.length()).map { fromJson(array.getJSONObject(it)) }
    }

    private fun save(accounts: List<TPAccount>) {
        val array = JSONArray()
        accounts.forEach { array.put(toJson(it)) }
        // commit() writes synchronously, so a read right after sees the change.
        PrefUtil.getSharedPreferences().edit().putString(KEY_ACCOUNTS, array.toString()).commit()
    }

    /**
     * org.json drops a key whose value is null, so an absent OAuth2 field is simply not written.
     */
    private fun toJson(account: TPAccount): JSONObject = JSONObject().apply {
        put("token", account.token)
        put("tokenSecret", account.tokenSecret)
        put("accountId", account.accountId.value)
        put("screenName", account.screenName.rawValue)
        put("instanceName", account.instanceName.rawValue)
        put("consumerKey", account.consumerKey)
        put("oauth2AccessToken", account.oauth2AccessToken)
        put("oauth2RefreshToken", account.oauth2RefreshToken)
        put("oauth2Scopes", account.oauth2Scopes)
        put("oauth2ExpiredAt", account.oauth2ExpiredAt)
    }

    private fun fromJson(json: JSONObject): TPAccount {
        // isNull is true for a missing key too, so the fields dropped by toJson come back as null.
        // The fields read with getString or getLong throw when they are missing.
        fun optString(name: String): String? = if (json.isNull(name)) null else json.getString(name)
        return TPAccount(
            json.getString("token"),
            json.getString("tokenSecret"),
            AccountId(json.getLong("accountId")),
            ScreenNameWIN.of(json.getString("screenName"), json.getString("instanceName")),
            json.getString("consumerKey"),
            optString("oauth2AccessToken"),
            optString("oauth2RefreshToken"),
            optString("oauth2Scopes"),
            if (json.isNull("oauth2ExpiredAt")) null else json.getLong("oauth2ExpiredAt"),
        )
    }

    companion object {
        private const val KEY_ACCOUNTS = "AccountsJson"
        /**
         * LOCK is shared by every instance of this class.
         */
        private val LOCK = Any()
    }
}
