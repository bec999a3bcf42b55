/*
 * Keeps one progress dialog per instance in mDialog. Each show path closes the current dialog
 * before storing the one DialogUtil creates. close clears the field before dismissing.
 * showOrSetMessage chooses between updating and re-showing, and setProgressMax does nothing when
 * no dialog is held.
 */
package jp.quasatro.util

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context

/**
 * プログレスダイアログ 1 つの表示, 更新, クローズをまとめて扱う.
 */
class ProgressDialogSupport {

    /**
     * 表示中のダイアログ. 表示していない (表示に失敗した) 場合は null.
     */
    @Volatile
    var mDialog: ProgressDialog? = null
        private set

    /**
     * 回転型のプログレスダイアログを表示する. 表示中のものは閉じる.
     */
    fun show(context: Context, message: String, cancelable: Boolean = true) {
        close()
        mDialog = DialogUtil.showProgressDialog(context, message, cancelable)
    }

    /**
     * 水平型のプログレスダイアログを表示する. setup は表示前に呼ばれる (キャンセル可否やリスナーの設定用).
     */
    fun showHorizontal(context: Context, message: String, max: Int, setup: (Dialog) -> Unit) {
        close()
        // DialogUtil's lambda receives the dialog it builds, which is handed on to setup.
        mDialog = DialogUtil.showHorizontalProgressDialog(context, message, max) { setup(this) }
    }

    /**
     * 表示中ならメッセージを変更し, そうでなければ表示する.
     */
    fun showOrSetMessage(context: Context, message: String) {
        // A dialog that is held but no longer showing is replaced by a new one rather than
        // updated.
        if (mDialog?.isShowing == true) {
            setMessage(message)
        } else {
            show(context, message)
        }
    }

    fun setMessage(message: String) {
        DialogUtil.safeSetDialogMessage(mDialog, message)
    }

    fun setProgressMax(progress: Int, max: Int) {
        mDialog?.let {
            it.max = max
            it.progress = progress
        }
    }

    /**
     * 表示中のダイアログを閉じる. 何も表示していなくても安全.
     */
    fun close() {
        val dialog = mDialog ?: return
        // Clearing the field first means that a second close, or a setter called meanwhile,
        // already finds no dialog.
        mDialog = null
        DialogUtil.safeCloseDialog(dialog)
    }
}
