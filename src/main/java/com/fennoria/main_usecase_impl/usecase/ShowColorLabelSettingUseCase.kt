/*
 * Builds and shows a dialog for putting a Twitter user into one color-label box, or for clearing
 * the user's label. The first row clears the label. Then there is one row per box, in the order
 * the boxes come, showing the box name, its member count, and a checked icon if the user is
 * already in it. Picking a row updates LabelColor, saves through LabelColorRepository and
 * refreshes all tabs. Boxes that already have members also get a list icon that opens a member
 * screen. The shown dialog is kept in a field so row handlers can dismiss it.
 */
package com.fennoria.main_usecase_impl.usecase

import android.content.Intent
import android.text.SpannableStringBuilder

import com.fennoria.common.util.PrefUtil
import com.fennoria.core.FennoRiaInterface
import com.fennoria.domain.AccountId
import com.fennoria.domain.ColorBox
import com.fennoria.domain.ColorBoxId
import com.fennoria.domain.DeckType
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

import twitter4j.User

class ShowColorLabelSettingUseCase(private val tp: FennoRiaInterface) {

    private val logger = tp.logger

    /**
     * Every selecting row calls this. A null box removes the user's color for the twitter
     * instance; any other box replaces it with that box's id. Each call then saves the user labels
     * and refreshes every tab.
     */
    internal fun onColorLabelUserSelected(box: ColorBox?, user: User) {
        MyLog.dd("user[@" + user.screenName + "]")
        if (box == null) {
            LabelColor.removeUserColor(InstanceName.twitter, user.id)
        } else {
            val colorBoxId = box.colorBoxId
            LabelColor.setUserColor(InstanceName.twitter, user.id, colorBoxId)
        }

        // 保存して全体更新
        LabelColorRepository(logger).saveUsers()
        tp.updateAllTabs()
    }

    /**
     * Holds the dialog from the last showColorLabelSetting call. It stays null until then, so
     * safeCloseCurrentDialog does nothing before the first show.
     */
    private var mCurrentDialog: IconAlertDialog? = null

    internal fun safeCloseCurrentDialog() {
        mCurrentDialog?.dismiss()
    }

    private fun setCurrentDialog(dialog: IconAlertDialog) {
        mCurrentDialog = dialog
    }

    /**
     * Opens the main activity as a COLOR_LABEL_MEMBER deck for the default account. The box id
     * goes in as a Long under COLOR_ID and the plain box name under COLOR_NAME.
     */
    private fun showColorLabelUsers(colorBoxId: ColorBoxId, boxName: String) {
        val i = tp.activityProvider.createMainActivityIntent(tp, DeckType.COLOR_LABEL_MEMBER, AccountId.DEFAULT)
        i.putExtra("COLOR_ID", colorBoxId.rawValue.toLong())
        i.putExtra("COLOR_NAME", boxName)
        tp.startActivity(i)
    }

    fun showColorLabelSetting(user: User?) {
        val tp = tp
        // A null user returns before any dialog is built.
        user ?: return

        val dialogBuilder = tp.createIconAlertDialogBuilderFromIconProvider()

        dialogBuilder.setTitle("@" + user.screenName)

        // 未設定
        dialogBuilder.addMenu(R.string.no_color_label, TPIcons.colorSampleIcon, TPColor.COLOR_TRANSPARENT) {
            // Clearing does not dismiss the dialog here.
            onColorLabelUserSelected(null, user)
        }

        val sp = PrefUtil.getSharedPreferences()
        for (box in LabelColor.getAllOrderedColorBoxes()) {
            val boxSpan = SpannableStringBuilder()
            boxSpan.append(box.getBoxName(tp, sp))

            // Holds the twitter user ids labelled with this box. Its size is added to the row text
            // at 0.8 relative size, so a box with 3 users reads as its name followed by a smaller
            // " (3)".
            val users = box.getUserSetOf(InstanceName.twitter)

            // ユーザ数表記
            boxSpan.appendWith(" (${users.size})").relativeSize(0.8f)

            // The checked icon marks the box that already holds this user.
            val itemIcon: IconDrawableSource = if (users.contains(user.id)) {
                TPIcons.colorSampleIconChecked
            } else {
                TPIcons.colorSampleIcon
            }

            // An empty box gets only a select action, and its handler leaves the dialog open. A
            // box with members also closes the dialog after selecting and gains the list icon.
            val item = if (users.isEmpty()) {
                // 設定なし → 一覧画面への遷移ボタンはなし
                dialogBuilder.addMenu(boxSpan, itemIcon, box.color) {
                    MyLog.dd("ci[" + box.colorBoxId + "]")
                    onColorLabelUserSelected(box, user)
                }
            } else {
                // 設定あり → 一覧画面への遷移ボタンあり
                dialogBuilder.addMenu(boxSpan, itemIcon, box.color) {
                    // メニューをタップしたときにこのユーザで色分けする
                    MyLog.dd("ci[" + box.colorBoxId + "]")
                    onColorLabelUserSelected(box, user)

                    safeCloseCurrentDialog()
                }
                    .setRightIcon(TPIcons.listIcon) {
                        // The name is read again from the box, not from boxSpan, so the member
                        // screen gets it without the count suffix.
                        showColorLabelUsers(box.colorBoxId, box.getBoxName(tp, sp))

                        safeCloseCurrentDialog()
                    }
            }

            // Each row, from either branch, gets the box color as its left label.
            item.setLeftLabelColor(box.color)
        }

        val dialog = dialogBuilder.create()
        dialog.show()
        // Stored after showing so later row taps can close this dialog through
        // safeCloseCurrentDialog.
        setCurrentDialog(dialog)
    }
}
