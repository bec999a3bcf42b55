/*
 * Turns an error result from the exception-to-message converter into user feedback: a toast, a
 * snackbar with a "More" action, or an alert dialog, chosen by the result's mode. showErrorMessage
 * dispatches on that mode to private helpers, and the re-authorize variants start OAuth through
 * the main activity provider. The Koin-injected flavor constants and account repository are read
 * only when a plain error dialog is built, for its icon or account title.
 * showFatalAuthenticationErrorDialog stands apart and runs a caller callback once its dialog
 * closes.
 */
package com.fennoria.shared_core.presenter

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.widget.Toast
import com.fennoria.auth_api.AccountRepository
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.domain.AccountId
import com.fennoria.shared_core.R
import com.fennoria.shared_core.SnackbarOrToastSupport
import com.fennoria.shared_core.asMainActivityProvider
import com.fennoria.shared_core.util.TPDialogUtil
import com.fennoria.shared_core.util.exception.ExceptionToMessageConverter
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkBrowserUtil
import kotlinx.coroutines.CoroutineScope
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Both fields use Koin's lazy inject, so Koin must be started before a plain error dialog first
 * reads them.
 */
object ShowTwitterExceptionMessagePresenter : KoinComponent {
    private val flavorConstants: FlavorConstants by inject()
    private val accountRepository: AccountRepository by inject()

    private
    /**
     * Yes starts OAuth in the external browser with true, while the general re-authorize dialog
     * passes false; Cancel only closes the dialog.
     */
    fun _showDirectMessageNotAllowedMessageDialog(context: Context) {
        context.run {
            val builder = MyAlertDialog.Builder(context)
            builder.setMessage(R.string.dm_not_allowed_and_re_authorize_confirm_message)
            builder.setPositiveButton(R.string.common_yes) { _, _ ->
                context.asMainActivityProvider().startOAuthWithExternalBrowser(context,true)
            }
            builder.setNegativeButton(R.string.common_cancel)
            builder.create().show()
        }
    }

    private
    fun _showErrorMessageDialog(context: Context, result: ExceptionToMessageConverter.Result) {
        showErrorMessageDialog(context, result.message)
    }

    private
    /**
     * Shows the converter's own message, unlike the direct-message dialog, which uses a fixed
     * string.
     */
    fun _showErrorMessageDialogWithReauth(context: Context, result: ExceptionToMessageConverter.Result) {
        context.run {
            val builder = MyAlertDialog.Builder(context)
            builder.setMessage(result.message)
            builder.setPositiveButton(R.string.common_yes) { _, _ ->
                context.asMainActivityProvider().startOAuthWithExternalBrowser(context,false)
            }
            builder.setNegativeButton(R.string.common_cancel)
            // Inside run, this is the context; the official-site button is added only when it is
            // an Activity, because the browser helper is called with it as one.
            if (this is Activity) {
                builder.setNeutralButton(R.string.check_official_site) { _, _ ->
                    TkBrowserUtil.openExternalBrowserWithoutTwitterOfficialApp(this,
                        "https://official-site.example")
                }
            }

            builder.create().show()
        }
    }

    private
    /**
     * The dialog and which parameters only mirror the click listener's arguments and are ignored.
     */
    fun openOfficialSiteAfterFatalError(
        activity: Activity,
        @Suppress("UNUSED_PARAMETER") dialog: DialogInterface,
        @Suppress("UNUSED_PARAMETER") which: Int
    ) {
        TkBrowserUtil.openExternalBrowserWithoutTwitterOfficialApp(activity, "https://official-site.example")
    }

    fun showErrorMessage(context: Context?, result: ExceptionToMessageConverter.Result) {
        // A null context cannot host a toast or dialog, so the error is only logged as a warning.
        if (context == null) {
            MyLog.ww("context is null")
            return
        }

        MyLog.e("showErrorMessage[" + result.message + "], mode[" + result.mode + "]")

        // Any mode not listed here reaches the empty else branch and shows nothing.
        when (result.mode) {
            ExceptionToMessageConverter.ResultMode.Toast -> {
                context.run {
                    Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
                }
            }
            ExceptionToMessageConverter.ResultMode.SnackbarOrDialog -> {
                // This cast assumes a SnackbarOrDialog mode always comes with a SnackbarResult;
                // any other Result type would throw here.
                result as ExceptionToMessageConverter.SnackbarResult

                context.run {
                    // Hosts implementing SnackbarOrToastSupport show the short snackbar text, and
                    // its "More" action opens the full text in a dialog; other contexts go
                    // straight to that dialog.
                    if (context is SnackbarOrToastSupport) {
                        context.showSnackbarWithLauncherIcon(
                            result.snackBarMessage,
                            "More"
                        ) {
                            showErrorMessageDialog(context, result.fullMessage)
                        }
                    } else {
                        // SnackBar or Dialog だけどフルで出すためにここはDialogを出す
                        showErrorMessageDialog(context, result.fullMessage)
                    }
                }
            }
            ExceptionToMessageConverter.ResultMode.DialogWithDMReauth -> {
                // DM 権限エラーで再認証ボタン付きダイアログを表示する
                _showDirectMessageNotAllowedMessageDialog(context)
            }
            ExceptionToMessageConverter.ResultMode.DialogWithReauth -> {
                _showErrorMessageDialogWithReauth(context, result)
            }
            ExceptionToMessageConverter.ResultMode.Dialog -> {
                _showErrorMessageDialog(context, result)
            }
            else -> {
            }
        }
    }

    /**
     * Wraps a bare message in a Result, so fullMessage true shows an app-titled dialog and false
     * shows a long toast.
     */
    fun showErrorMessage(context: Context, message: CharSequence, fullMessage: Boolean) {
        showErrorMessage(
            context,
            ExceptionToMessageConverter.Result(
                message,
                if (fullMessage) {
                    ExceptionToMessageConverter.ResultMode.Dialog
                } else {
                    ExceptionToMessageConverter.ResultMode.Toast
                }
            )
        )
    }

    fun showErrorMessageDialog(
        context: Context?,
        message: CharSequence?,
        accountId: AccountId? = null,
        lifecycleScope: CoroutineScope? = null
    ) {
        val builder = MyAlertDialog.Builder(context)
        builder.setMessage(message)
        builder.setPositiveButton(R.string.common_ok)

        // The account-titled form needs both accountId and lifecycleScope; with only accountId
        // given, it falls back to the app name and launcher icon.
        if (accountId != null && lifecycleScope != null) {
            // The account is looked up by its id with the Twitter instance attached, and the title
            // shows the screen name with the instance stripped.
            val screenName = accountRepository.getAccountByAccountId(accountId.withTwitterInstance)?.screenNameWIN
            builder.setTitle("@${screenName?.stripTwitterInstance}")
            // The dialog is created before it is shown so that TPDialogUtil can set the account
            // icon on it later, using the given scope.
            val dialog = builder.create()
            TPDialogUtil.setAccountIconWithDelay(dialog, context!!, lifecycleScope, screenName!!)
            dialog.show()
        } else {
            builder.setTitle(R.string.app_name)
            builder.setIcon(flavorConstants.launcherDrawableRes)
            builder.show()
        }
    }

    /**
     * Pressing the positive button opens the official site. onProceeded runs whenever the dialog
     * is dismissed, whether by that button, by Cancel or otherwise.
     */
    fun showFatalAuthenticationErrorDialog(activity: Activity, onProceeded: () -> Unit) {
        val builder = MyAlertDialog.Builder(activity)
        builder.setMessage(R.string.fatal_authenticate_error_message)
        builder.setPositiveButton(R.string.check_official_site) { dialog, which ->
            openOfficialSiteAfterFatalError(activity, dialog, which)
        }
        builder.setNegativeButton(R.string.common_cancel)
        builder.setOnDismissListener {
            onProceeded()
        }
        builder.create().show()
    }

}
