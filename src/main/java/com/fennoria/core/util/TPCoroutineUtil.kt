/*
 * Both public functions wrap their action in the private run, which executes it on Dispatchers.IO
 * inside CoroutineUtil.progressDialog and gives back the result or null. uiAction is then called
 * in the caller's context. The two functions differ after a failure. The Twitter variant still
 * calls uiAction, passing null. The Mastodon variant returns without calling uiAction, and it does
 * the same when the action itself returns null.
 */
package com.fennoria.core.util

import android.content.Context
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mastodon4j.MastodonClient
import twitter4j.Twitter

/**
 * Activity-side twin of FragmentCoroutineUtil: the account's client, the action on IO (with a
 * progress dialog when a text is given), the common error on failure, then uiAction on the caller's
 * dispatcher with the result (null on failure).
 */
object TPCoroutineUtil {

    suspend fun <T> runWithTwitterInstance(
        context: Context,
        logger: MyLogger,
        targetAccountId: AccountId,
        accountHolderHash: String?,
        forceShowLog: Boolean,
        lightweightTwitterAction: suspend (Twitter) -> T,
        uiAction: suspend (T?, Context) -> Unit,
    ) {
        // accountHolderHash becomes the progress text. The client is fetched inside the block, so
        // a failure while getting it is handled like a failure of the action.
        val result = run(context, logger, accountHolderHash, forceShowLog) {
            lightweightTwitterAction(Twitter4JUtil.getTwitterInstance(targetAccountId))
        }
        uiAction(result, context)
    }

    suspend fun <T> runWithMastodonInstance(
        context: Context,
        logger: MyLogger,
        accountIdWIN: AccountIdWIN,
        accountHolderHash: String?,
        forceShowLog: Boolean,
        action: suspend (MastodonClient) -> T,
        uiAction: (T) -> Unit,
    ) {
        val result = run(context, logger, accountHolderHash, forceShowLog) {
            action(Mastodon4jUtil.getMastodonClient(accountIdWIN, logger))
        } ?: return
        uiAction(result)
    }

    private suspend fun <T> run(
        context: Context,
        logger: MyLogger,
        progressText: String?,
        forceShowLog: Boolean,
        block: suspend () -> T,
    ): T? = try {
        // A null text passes an empty string and false, which per the class note means no dialog
        // is shown.
        CoroutineUtil.progressDialog(context, progressText ?: "", progressText != null) {
            withContext(Dispatchers.IO) { block() }
        }
    } catch (e: CancellationException) {
        logger.dd("cancelled")
        throw e
    } catch (e: Throwable) {
        // forceShowLog only picks the error or the warning log level. In both cases the common
        // error message appears and null is returned.
        if (forceShowLog) logger.ee(e) else logger.w(e)
        CoroutineUtil.showCommonErrorMessageToastOrDialog(context, e)
        null
    }
}
