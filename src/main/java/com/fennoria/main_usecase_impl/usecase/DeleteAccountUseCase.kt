/*
 * Deletes one account and restarts the app. start launches a coroutine in the given lifecycle
 * scope, runs deleteAccount on the IO dispatcher inside a progress dialog, and then asks
 * SharedUtil to restart. deleteAccount removes the account record first, then the tab data tied to
 * that account. If the deleted account was the main one, it makes another saved account current,
 * or clears the current account.
 */
package com.fennoria.main_usecase_impl.usecase

import android.content.Context
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.db_api.TabDataStore
import com.fennoria.domain.TPAccount
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.SharedUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class DeleteAccountUseCase(
    private val account: TPAccount,
    private val context: Context,
    private val lifecycleScope: CoroutineScope,
    private val tabDataStore: TabDataStore,
    private val accountRepository: AccountRepository
) : KoinComponent {
    /**
     * Resolved lazily through Koin, unlike the constructor dependencies.
     */
    private val accountProvider: AccountProvider by inject()
    private val logger = MyLogger("")

    // アカウント削除指示
    fun start() {
        // The steps run in order inside one coroutine, so the log and the restart come only after
        // the progress dialog block has returned.
        lifecycleScope.launch {
            CoroutineUtil.progressDialog(context, "Deleting...") {
                withContext(Dispatchers.IO) {
                    deleteAccount()
                }
            }
            logger.dd("done, restart")
            SharedUtil.doRestartAfter1Second(context)
        }
    }

    // アカウント削除処理
    private fun deleteAccount() {
        logger.dd("start")

        // アカウントを削除
        val t = System.currentTimeMillis()
        // The timer t covers only this repository call, not the tab data deletion that follows.
        accountRepository.deleteAccount(account.accountId)
        logger.ddWithElapsedTime("accounts deleted. elapsed[{elapsed}ms]", t)

        // アカウントに紐づいたタブ情報を削除
        tabDataStore.deleteAccount(account.accountId)

        // the current account goes on with another saved one, or none (the start then opens the login screen)
        if (account.accountIdWIN == accountProvider.mainAccountIdWIN) {
            // The accounts are read after the delete, so the removed account cannot be picked. If
            // no accounts are left, firstOrNull returns null and the current account is removed.
            val next = accountRepository.getAccounts().firstOrNull()
            if (next != null) accountProvider.saveCurrentAccountToSharedPreferences(next) else accountProvider.removeCurrentAccount()
        }
    }
}
