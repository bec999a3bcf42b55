/*
 * Fetches one account's Twitter user lists on the IO dispatcher behind a progress dialog; any
 * Throwable is reported to the user and yields an empty list.
 */
package com.fennoria.tab_edit.usecase

import android.content.Context
import com.fennoria.domain.AccountId
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import twitter4j.UserList

class LoadUserListsUseCase {
    suspend fun getAsync(context: Context, accountId: AccountId): List<UserList> {
        return try {
            CoroutineUtil.progressDialog(context, "Loading...") {
                withContext(Dispatchers.IO) {
                    // The same account both supplies the client and, through its value, names the
                    // user whose lists are requested.
                    Twitter4JUtil.getTwitterInstance(accountId).getUserLists(accountId.value)
                }
            }
        } catch (e: Throwable) {
            CoroutineUtil.showCommonErrorMessageToastOrDialog(context, e)
            emptyList()
        }
    }
}
