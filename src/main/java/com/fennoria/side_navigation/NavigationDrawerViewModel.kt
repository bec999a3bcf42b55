package com.fennoria.side_navigation

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fennoria.core.FennoRiaInterface
import com.fennoria.domain.TPAccount
import com.fennoria.shared_core.util.AccountLoader
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import mastodon4j.api.entity.Account
import twitter4j.User

class NavigationDrawerViewModel(handle: SavedStateHandle) : ViewModel() {
    val twitterUser = MutableLiveData<User>()
    val mastodonUser = MutableLiveData<Account>()

    /**
     * Backed by the saved-state handle, so this value is restored along with the rest of the saved
     * state.
     */
    val visiblePageConfigButton = handle.getLiveData<Boolean>("visiblePageConfigButton")

    /**
     * The account's own user (its cache file, else the server), for the header's name line.
     */
    fun loadUser(account: TPAccount) {
        viewModelScope.launch {
            val (_, users, accounts) = AccountLoader(MyLogger("")).loadAsync(listOf(account))
            users[account.accountId.value]?.let { twitterUser.value = it }
            accounts[account.accountId.value]?.let { mastodonUser.value = it }
        }
    }

    fun showAccountListMenu(activity: Activity?) {
        MyLog.dd("showAccountListMenu")
        // Only a null activity returns early; any non-null activity is expected to implement
        // FennoRiaInterface, or the cast throws.
        val tpi = activity as FennoRiaInterface? ?: return
        tpi.mainUseCaseProvider.showAccountListDialog(tpi)
    }
}
