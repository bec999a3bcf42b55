package com.fennoria.shared_core.util

import android.content.Context
import com.fennoria.shared_core.R
import com.fennoria.shared_core.presenter.ShowTwitterExceptionMessagePresenter
import com.fennoria.shared_core.util.exception.ExceptionToMessageConverter
import com.fennoria.shared_core.util.exception.MastodonExceptionToMessageConverter
import com.fennoria.shared_core.util.exception.TwitterExceptionToMessageConverter
import jp.quasatro.util.MyLog
import jp.quasatro.util.ProgressDialogSupport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mastodon4j.api.exception.MastodonException
import twitter4j.TwitterException

object CoroutineUtil {

    /**
     * Shows the error of a Twitter call: a toast, snackbar or dialog as the message converter
     * decides. A null error shows the generic failure text.
     */
    fun showCommonTwitterErrorMessageToast(context: Context?, e: Throwable?) {
        showErrorMessage(context, e)
    }

    /**
     * As showCommonTwitterErrorMessageToast, for errors of either service.
     */
    fun showCommonErrorMessageToastOrDialog(context: Context?, e: Throwable?) {
        showErrorMessage(context, e)
    }

    private fun showErrorMessage(context: Context?, e: Throwable?) {
        if (e != null) {
            MyLog.ee(e)
        }
        if (context == null) {
            MyLog.ww("context is null")
            return
        }
        val result = when (e) {
            is TwitterException -> TwitterExceptionToMessageConverter().convert(context, e)
            is MastodonException -> MastodonExceptionToMessageConverter().convert(context, e)
            null -> TwitterExceptionToMessageConverter().convert(context, null)
            else -> ExceptionToMessageConverter.Result(
                context.getString(R.string.common_failed_message) + (e.message?.let { "\n---\n$it" } ?: ""),
                ExceptionToMessageConverter.ResultMode.Dialog
            )
        }
        ShowTwitterExceptionMessagePresenter.showErrorMessage(context, result)
    }

    /**
     * Runs block while a progress dialog with message shows (only when showDialog), and closes the
     * dialog however block ends.
     */
    suspend fun <T> progressDialog(context: Context, message: String, showDialog: Boolean = true, block: suspend () -> T): T {
        val progressDialogSupport = ProgressDialogSupport()
        if (showDialog) {
            progressDialogSupport.show(context, message)
        }
        try {
            return block()
        } finally {
            progressDialogSupport.close()
        }
    }

    /**
     * Runs block on the IO dispatcher, for blocking network calls.
     */
    suspend fun <T> withNetworkContext(block: suspend () -> T): T {
        return withContext(Dispatchers.IO) {
            block()
        }
    }
}
