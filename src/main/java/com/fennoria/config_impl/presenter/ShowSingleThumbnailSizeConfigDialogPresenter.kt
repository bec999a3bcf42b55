/*
 * Shows a single-choice dialog for the single-photo size percentage, with the entry matching the
 * current TPConfig value pre-checked. Picking an entry parses its string into
 * TPConfig.singlePhotoSizePercent and saves it to shared preferences as a string. It then runs the
 * caller's afterLogic and dismisses the dialog.
 */
package com.fennoria.config_impl.presenter

import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AlertDialog
import com.fennoria.common.util.PrefUtil
import com.fennoria.core.R
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLog
import jp.quasatro.util.saveIntValueAsString

/**
 * 設定画面のうち、単写真の表示サイズ設定ダイアログ表示処理
 */
internal class ShowSingleThumbnailSizeConfigDialogPresenter(
    private val context: Context
) {
    fun show(afterLogic: () -> Unit) {
        val alertDialog = AlertDialog.Builder(context)
        alertDialog.setTitle(R.string.config_one_photo_size)
        val items1 =
            arrayOf<CharSequence>(
                context.getString(R.string.config_photo_size_hide),
                "40%",
                "50%",
                "60%",
                "70%",
                "80%",
                "90%",
                "100%")
        // This array must keep the same order and length as items1, because the tapped index
        // selects from both; "0" pairs with the hide label.
        val values = arrayOf("0", "40", "50", "60", "70", "80", "90", "100")
        // If the stored value is not one of these strings, indexOf returns -1 and no entry is
        // checked.
        val checkedIndex = values.indexOf(TPConfig.singlePhotoSizePercent.value.toString())
        alertDialog.setSingleChoiceItems(items1, checkedIndex) { dialogInterface, which ->
            val prefValueStr = values[which]
            MyLog.dd("new value: $which [$prefValueStr]")
            TPConfig.singlePhotoSizePercent.value = prefValueStr.toInt()

            // 保存
            val sp = PrefUtil.sharedPreferences
            val editor: SharedPreferences.Editor = sp.edit()
            saveIntValueAsString(TPConfig.singlePhotoSizePercent, editor)
            editor.apply()
            afterLogic()
            dialogInterface.dismiss()
        }
        alertDialog.show()
    }
}
