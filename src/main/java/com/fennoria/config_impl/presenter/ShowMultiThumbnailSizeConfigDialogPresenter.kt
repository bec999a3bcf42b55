/*
 * Shows a single-choice dialog for the multi-photo thumbnail size, a percentage held in
 * TPConfig.multiPhotoSizePercent. The labels in items and the stored strings in values are matched
 * by index. A choice updates the config, applies it to shared preferences, calls afterLogic and
 * dismisses the dialog.
 */
package com.fennoria.config_impl.presenter

import android.content.Context
import androidx.appcompat.app.AlertDialog

import com.fennoria.common.util.PrefUtil
import com.fennoria.core.R
import com.fennoria.shared_core.TPConfig

import jp.quasatro.util.MyLog
import jp.quasatro.util.saveIntValueAsString

class ShowMultiThumbnailSizeConfigDialogPresenter(
    private val context: Context
) {
    fun show(afterLogic: () -> Unit) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.config_multi_photo_size)

        // 設定値一覧
        val items = arrayOf(
            context.getString(R.string.config_photo_size_hide),
            "20%",
            "30%",
            "40%",
            "50%",
        )
        // This array is parallel to items: row 0 stores 0 for the hide label, and row 2 stores 30
        // for 30%.
        val values = arrayOf(
            "0",
            "20",
            "30",
            "40",
            "50",
        )

        // 選択表示位置の特定
        val currentValue = TPConfig.multiPhotoSizePercent.value.toString()
        // A stored value outside this list, such as 25, yields -1 and leaves no row checked.
        var indexCurrentValue = values.indexOf(currentValue)

        // ダイアログ生成
        builder.setSingleChoiceItems(items, indexCurrentValue) { dialog, which ->
            val value = values[which]

            MyLog.dd("new value: $which [$value]")
            TPConfig.multiPhotoSizePercent.value = value.toInt()

            // write preference
            val editor = PrefUtil.getSharedPreferences().edit()
            TPConfig.multiPhotoSizePercent.saveIntValueAsString(editor)
            editor.apply()

            afterLogic()
            dialog.dismiss()
        }

        builder.show()
    }
}
