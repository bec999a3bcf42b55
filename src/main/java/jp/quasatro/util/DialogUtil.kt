/*
 * Creates, shows, updates and dismisses ProgressDialogs, catching and logging the exceptions that
 * show, dismiss and setMessage can throw. Both show methods configure the dialog first and then
 * hand it to safeShowDialog, which returns null when showing fails, so callers must handle a null
 * dialog. That result can go straight to safeSetDialogMessage and safeCloseDialog, since both
 * accept null.
 */
package jp.quasatro.util

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.view.WindowManager

/**
 * ダイアログ操作サポート.
 *
 */
object DialogUtil {

    /**
     * プログレスダイアログを表示する。
     *
     * @param context   コンテキスト
     * @param message   プログレスメッセージ
     * @return プログレスダイアログのインスタンス
     */
    fun showProgressDialog(context: Context?, message: String, cancelable: Boolean): ProgressDialog? {
        val dialog = ProgressDialog(context)
        dialog.isIndeterminate = true
        dialog.setMessage(message)
        dialog.setCancelable(cancelable)
        return safeShowDialog(dialog)
    }

    /**
     * 水平型プログレスダイアログを表示する。
     *
     * @param context   コンテキスト
     * @param message   プログレスメッセージ
     * @return プログレスダイアログのインスタンス
     */
    fun showHorizontalProgressDialog(context: Context?,
                                     message: String,
                                     max: Int,
                                     configure: (ProgressDialog.() -> Unit)? = null): ProgressDialog? {
        val dialog = ProgressDialog(context)
        dialog.isIndeterminate = false
        dialog.setMessage(message)
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        dialog.max = max
        // Back キーをキャンセル扱いにしない
        dialog.setCancelable(false)

        // dsl
        configure?.invoke(dialog)

        return safeShowDialog(dialog)
    }

    private fun safeShowDialog(dialog: ProgressDialog): ProgressDialog? {
        try {
            dialog.show()
        } catch (e: WindowManager.BadTokenException) {
            MyLog.e(e)
            return null
        }

        return dialog
    }

    /**
     * ダイアログをクローズする。インスタンス生成直後のクローズ(show前のクローズ)も安全とする(disms による例外を無視する)。
     */
    fun safeCloseDialog(dialog: Dialog?) {
        if (dialog == null) {
            MyLog.d("safeCloseDialog: dialog is null")
            return
        }

        // A dialog that was never shown, or was already dismissed, is skipped here, so dismiss is
        // called only on a showing dialog.
        if (!dialog.isShowing) {
            MyLog.w("safeCloseDialog: dialog is not showing")
            return
        }

        try {
            MyLog.d("safeCloseDialog: dismiss")
            dialog.dismiss()
        } catch (e: IllegalArgumentException) {
            MyLog.e(e)
        } catch (e: IllegalStateException) {
            MyLog.e(e)
        }

    }


    /**
     * ダイアログのメッセージを設定する(Cancelable領域でのみ変更可能条件を無視する)。
     *
     * @param dialog  対象ダイアログ
     * @param message 設定メッセージ
     */
    fun safeSetDialogMessage(dialog: ProgressDialog?, message: String?) {
        // A null dialog, or a null or empty message, leaves the current message unchanged.
        if (dialog == null || message == null || message.isEmpty()) {
            return
        }
        try {
            dialog.setMessage(message)
        } catch (e: Exception) {
            MyLog.e(e.message, e)
        }

    }

}
