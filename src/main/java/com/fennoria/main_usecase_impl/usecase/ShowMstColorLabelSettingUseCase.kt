/*
 * Runs the same color-label dialog flow for a Mastodon Account, with the account and its
 * instanceName fixed when the object is built. The dialog has a clear row first, then one row per
 * ordered box with its name, member count and a checked icon for the box holding the account.
 * Selecting a row writes the label under instanceName, saves the user labels and refreshes all
 * tabs. There is no member-list button. Both branches build the same row and differ only in
 * whether the dialog closes after the selection.
 */
package com.fennoria.main_usecase_impl.usecase

import android.text.SpannableStringBuilder

import com.fennoria.common.util.PrefUtil
import com.fennoria.core.FennoRiaInterface
import com.fennoria.domain.ColorBox
import com.fennoria.domain.InstanceName
import com.fennoria.domain.LabelColor
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.main_usecase_impl.R
import com.fennoria.shared_core.repository.LabelColorRepository
import com.fennoria.shared_core.util.appendWith

import g3.IconDrawableSource

import jp.quasatro.util.MyLog

import mastodon4j.api.entity.Account

/**
 * user may be null, and showColorLabelSetting then shows nothing.
 */
class ShowMstColorLabelSettingUseCase(
    private val tp: FennoRiaInterface,
    private val instanceName: InstanceName,
    private val user: Account?
) {

    private val logger = tp.logger

    /**
     * The parameter user shadows the constructor property. Labels are keyed by instanceName
     * together with the account id: a null box removes the label, any other box sets it.
     */
    internal fun onColorLabelUserSelected(box: ColorBox?, user: Account) {
        MyLog.dd("user[@" + user.acct + "]")
        if (box == null) {
            LabelColor.removeUserColor(instanceName, user.id)
        } else {
            val colorBoxId = box.colorBoxId
            LabelColor.setUserColor(instanceName, user.id, colorBoxId)
        }

        // 保存して全体更新
        LabelColorRepository(logger).saveUsers()
        tp.updateAllTabs()
    }

    /**
     * Last dialog shown, null until showColorLabelSetting runs, so dismissing earlier has no
     * effect.
     */
    private var mCurrentDialog: IconAlertDialog? = null

    internal fun safeCloseCurrentDialog() {
        mCurrentDialog?.dismiss()
    }

    private fun setCurrentDialog(dialog: IconAlertDialog) {
        mCurrentDialog = dialog
    }

    fun showColorLabelSetting() {
        val tp = tp
        // user is a private val, so after this check it is smart-cast to a non-null Account inside
        // the lambdas below.
        user ?: return

        val dialogBuilder = tp.createIconAlertDialogBuilderFromIconProvider()

        dialogBuilder.setTitle("@" + user.acct)

        // 未設定
        dialogBuilder.addMenu(R.string.no_color_label, TPIcons.colorSampleIcon, TPColor.COLOR_TRANSPARENT) {
            onColorLabelUserSelected(null, user)
        }

        val sp = PrefUtil.getSharedPreferences()
        for (box in LabelColor.getAllOrderedColorBoxes()) {
            val boxSpan = SpannableStringBuilder()
            boxSpan.append(box.getBoxName(tp, sp))

            // Holds the ids labelled with this box on this instance. The count is added at 0.8
            // size, for example " (2)" for two accounts.
            val users = box.getUserSetOf(instanceName)

            // ユーザ数表記
            boxSpan.appendWith(" (${users.size})").relativeSize(0.8f)

            // Checked when this account's id is already in the box.
            val itemIcon: IconDrawableSource = if (users.contains(user.id)) {
                TPIcons.colorSampleIconChecked
            } else {
                TPIcons.colorSampleIcon
            }

            // Selecting an empty box keeps the dialog open, while a box with members closes it
            // after the selection.
            val item = if (users.isEmpty()) {
                // 設定なし → 一覧画面への遷移ボタンはなし
                dialogBuilder.addMenu(boxSpan, itemIcon, box.color) {
                    MyLog.dd("box[" + box.colorBoxId + "]")
                    onColorLabelUserSelected(box, user)
                }
            } else {
                // 設定あり
                dialogBuilder.addMenu(boxSpan, itemIcon, box.color) {
                    // メニューをタップしたときにこのユーザで色分けする
                    MyLog.dd("box[" + box.colorBoxId + "]")
                    onColorLabelUserSelected(box, user)

                    safeCloseCurrentDialog()
                }
            }

            // Each row gets the box color as its left label.
            item.setLeftLabelColor(box.color)
        }

        val dialog = dialogBuilder.create()
        dialog.show()
        // Kept so the row handlers can dismiss this dialog.
        setCurrentDialog(dialog)
    }
}
