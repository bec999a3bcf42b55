/*
 * Shows a single-choice dialog for the link area thumbnail size, a percentage held in
 * TPConfig.linkThumbnailSizePercent. The labels in items and the stored strings in values are
 * matched by index. Picking a row sets the int in the config, writes it through a shared
 * preferences editor, runs the caller's afterLogic and closes the dialog.
 */
package com.fennoria.config_impl.presenter

import android.content.Context
import androidx.appcompat.app.AlertDialog

import com.fennoria.common.util.PrefUtil
import com.fennoria.core.R
import com.fennoria.shared_core.TPConfig

import jp.quasatro.util.MyLog
import jp.quasatro.util.saveIntValueAsString

class ShowLinkAreaThumbnailSizeConfigDialogPresenter(
    private val context: Context
) {
    fun show(afterLogic: () -> Unit) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.config_link_area_thumbnail_size)

        // 設定値一覧
        val items = arrayOf(
            context.getString(R.string.config_photo_size_hide),
            "40%",
            "50%",
            "60%",
            "70%",
            "80%",
            "90%",
            "100%",
        )
        // This array must keep the same length and order as items. Index 0 stores 0 and pairs with
        // the hide label; index 3 stores 60 for the 60% label.
        val values = arrayOf(
            "0",
            "40",
            "50",
            "60",
            "70",
            "80",
            "90",
            "100",
        )

        // 選択表示位置の特定
        val currentValue = TPConfig.linkThumbnailSizePercent.value.toString()
        // A current value that is not one of these strings, such as 45, gives -1, so the dialog
        // opens with no row checked.
        var indexCurrentValue = values.indexOf(currentValue)

        // ダイアログ生成
        builder.setSingleChoiceItems(items, indexCurrentValue) { dialog, which ->
            val value = values[which]

            MyLog.dd("new value: $which [$value]")
            TPConfig.linkThumbnailSizePercent.value = value.toInt()

            // write preference
            val editor = PrefUtil.getSharedPreferences().edit()
            TPConfig.linkThumbnailSizePercent.saveIntValueAsString(editor)
            editor.apply()

            afterLogic()
            dialog.dismiss()
        }

        builder.show()
    }
}
