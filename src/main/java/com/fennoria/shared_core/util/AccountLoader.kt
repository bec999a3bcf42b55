/*
 * Turns stored accounts into profile objects fetched from their services. The two pick methods
 * return the active account when it belongs to the wanted service, otherwise the first account of
 * that service. loadAsync uses those picks to build one Twitter instance and one Mastodon client,
 * fetches each requested account's user through them, and stores the results in the two public
 * maps keyed by account id value. The maps live on the loader and are never cleared here, so
 * repeated loads add entries or overwrite them.
 */
package com.fennoria.shared_core.util

import androidx.collection.LongSparseArray
import mastodon4j.api.entity.Account
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.mst_core.MastodonAccountProvider
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import twitter4j.User

class AccountLoader(val logger: MyLogger) : KoinComponent {
    /**
     * The second argument is not used.
     */
    constructor(logger: MyLogger, @Suppress("UNUSED_PARAMETER") unused: Any?) : this(logger)

    private val accountRepository: AccountRepository by inject()
    private val accountProvider: AccountProvider by inject()

    /**
     * Twitter users from loadAsync, keyed by accountId.value; entries persist across calls.
     */
    val mUserMap = LongSparseArray<User>()
    /**
     * Mastodon accounts from loadAsync, keyed the same way as mUserMap.
     */
    val mAccountMap = LongSparseArray<Account>()

    /**
     * 1-1. 現在選択中 or 最初に見つかったMastodonのアカウントを返す
     */
    fun getCurrentOrFirstMastodonAccount(): TPAccount? {
        val accounts = accountRepository.getAccounts()
        val mainAccountIdWithInstanceName = accountProvider.mainAccountIdWIN

        // 1.現在アクティブなアカウントが存在し、Mastodonならそれを返す
        // 存在しなければ2.へ
        run {
            // The active account is the one whose accountIdWIN equals the provider's main id; with
            // no match this is null and the fallback runs.
            val activeAccount = accounts.firstOrNull { it.accountIdWIN == mainAccountIdWithInstanceName }
            if (activeAccount?.instanceName?.isMastodon() == true) {
                return activeAccount
            }
        }

        // 2.先頭のMastodonアカウントを返す
        return accounts.firstOrNull { !it.instanceName.isTwitter() }
    }

    /**
     * 現在選択中 or 最初に見つかったTwitterアカウントを返す
     */
    fun getCurrentOrFirstTwitterAccount(): TPAccount? {
        val accounts = accountRepository.getAccounts()
        val mainAccountIdWithInstanceName = accountProvider.mainAccountIdWIN

        // 1.現在アクティブなアカウントが存在し、Twitterならそれを返す
        // 存在しなければ2.へ
        run {
            val activeAccount = accounts.firstOrNull { it.accountIdWIN == mainAccountIdWithInstanceName }
            if (activeAccount?.instanceName?.isTwitter() == true) {
                return activeAccount
            }
        }

        // 2.先頭のTwitterアカウントを返す
        return accounts.firstOrNull { it.instanceName.isTwitter() }
    }

    /**
     * アカウントのユーザー情報を取得する（取得処理はバックグラウンドで行う）
     *
     * @param accounts ロードするアカウント。指定しなければ全アカウント
     * @param serviceType 指定すればそのサービスのアカウントだけをロードする
     */
    suspend fun loadAsync(accounts: List<TPAccount>? = null, serviceType: ServiceType? = null): Triple<List<TPAccount>, LongSparseArray<User>, LongSparseArray<Account>> {
        // A null argument means every stored account; an explicitly passed empty list also throws
        // below.
        val allAccounts = accounts ?: accountRepository.getAccounts()
        logger.dd("accounts: ${allAccounts.size}")
        // An empty list is an error, not an empty result. The service filter below may still
        // leave nothing to load.
        if (allAccounts.isEmpty()) {
            throw IllegalStateException("アカウント一覧がありません")
        }
        // For example, with one Twitter and two Mastodon accounts, ServiceType.Mastodon leaves two
        // accounts to load and null leaves all three.
        val loadAccounts = when (serviceType) {
            ServiceType.Twitter -> allAccounts.filter { it.instanceName.isTwitter() }
            ServiceType.Mastodon -> allAccounts.filter { !it.instanceName.isTwitter() }
            null -> allAccounts
        }

        // 1.アカウント復元開始
        val twitterAccount = getCurrentOrFirstTwitterAccount()
        val mastodonAccount = getCurrentOrFirstMastodonAccount()

        // Client creation, the lookups and the map writes all run on the Default dispatcher, not
        // on the caller's thread.
        withContext(Dispatchers.Default) {
            // 1-2.Twitterインスタンスは現在選択中 or 先頭のTwitterアカウントを使う
            val twitter = twitterAccount?.let {
                // インスタンス作成
                Twitter4JUtil.getTwitterInstance(it.accountId)
            }

            // 1-3.Mastodonインスタンスは現在選択中 or 先頭のMastodonアカウントを使う
            val mastodonClient = mastodonAccount?.let { account ->
                // インスタンス作成
                MastodonAccountProvider(logger).getMastodonClient(account)
            }

            // アカウントのユーザー情報を取得して登録
            for (account in loadAccounts) {
                // Only non-null lookups are stored, so a failed lookup leaves any earlier entry
                // for that id unchanged.
                if (account.instanceName.isTwitter()) {
                    // Twitter
                    AccountLoadUtil.loadTwitterAccountUser(twitter, account.screenName)?.let { user ->
                        mUserMap.put(account.accountId.value, user)
                    }
                } else {
                    // Mastodon
                    AccountLoadUtil.loadMastodonAccountUser(mastodonClient, account.screenNameWIN)?.let { mastodonAccount ->
                        mAccountMap.put(account.accountId.value, mastodonAccount)
                    }
                }
            }
        }

        logger.dd("done")
        // The Triple holds the loader's own maps, so a later load also changes what an earlier
        // caller received.
        return Triple(loadAccounts, mUserMap, mAccountMap)
    }
}
