/*
 * Fetches the Mastodon lists of one account on the IO dispatcher while a progress dialog is shown;
 * if anything is thrown, the error is reported to the user and an empty list is returned instead.
 */
package com.fennoria.tab_edit.usecase

import android.content.Context
import com.fennoria.domain.AccountIdWIN
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.Mastodon4jUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.MstList

class LoadMstListsUseCase {
    suspend fun getAsync(
        context: Context,
        accountIdWIN: AccountIdWIN,
        logger: MyLogger
    ): List<MstList> {
        return try {
            CoroutineUtil.progressDialog(context, "Loading...") {
                withContext(Dispatchers.IO) {
                    // Only the page that this single request returns is kept, taken from the part
                    // of the paged result.
                    Mastodon4jUtil.getMastodonClient(accountIdWIN, logger).lists.lists.execute().part
                }
            }
        } catch (e: Throwable) {
            CoroutineUtil.showCommonErrorMessageToastOrDialog(context, e)
            emptyList()
        }
    }
}
