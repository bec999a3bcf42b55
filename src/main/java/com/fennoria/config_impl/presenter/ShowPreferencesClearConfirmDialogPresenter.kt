/*
 * Asks twice before wiping user preferences: OK on the first dialog opens a second Yes/No dialog,
 * and only its Yes runs ClearPreferencesUseCase. If clearing reports success, a toast is shown and
 * SharedUtil schedules an app restart. If it reports failure, nothing more happens. Cancel or No
 * on either dialog simply closes it.
 */
package com.fennoria.config_impl.presenter

import android.content.Context
import android.widget.Toast
import com.fennoria.config_impl.R
import com.fennoria.config_impl.usecase.ClearPreferencesUseCase
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.toDrawable
import com.fennoria.shared_core.util.SharedUtil
import jp.quasatro.ui.MyAlertDialog

/**
 * ユーザー設定クリアの確認ダイアログ表示
 */
internal class ShowPreferencesClearConfirmDialogPresenter {
    fun show(context: Context) {
        val builder = MyAlertDialog.Builder(context)
        builder.setIcon(TPIcons.clearConfig.toDrawable(context))
        builder.setTitle(R.string.config_prefs_clear)
        builder.setMessage(R.string.config_prefs_clear_confirm_message)
        // The final dialog is created only inside this callback, so the clear can never run unless
        // the first dialog was accepted.
        builder.setPositiveButton(R.string.common_ok) { _, _ -> showLastConfirmDialog(context) }
        builder.setNegativeButton(R.string.common_cancel, null)
        builder.create().show()
    }

    private fun showLastConfirmDialog(context: Context) {
        val builder = MyAlertDialog.Builder(context)
        builder.setIcon(TPIcons.clearConfig.toDrawable(context))
        builder.setTitle(R.string.config_prefs_clear)
        builder.setMessage("Really?")
        builder.setPositiveButton(R.string.common_yes) { _, _ ->
            if (ClearPreferencesUseCase.clearPreferences(context)) {
                Toast.makeText(context, "Cleared user prefs.", Toast.LENGTH_LONG).show()
                SharedUtil.doRestartAfter1Second(context)
            }
        }
        builder.setNegativeButton(R.string.common_no, null)
        builder.create().show()
    }
}
