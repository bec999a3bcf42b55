/*
 * Runs the dialogs for viewing and editing one mute list in MuteConfig, chosen by muteType.
 * showMuteItems lists each entry as a row, with OK, add and, for two or more entries, sort
 * buttons. Tapping a row opens an edit/delete menu, and add opens the edit dialog with no
 * position. Each change updates MuteConfig, saves through MuteRepository, refreshes the preference
 * title through the delegate and rebuilds the list dialog. The list dialog is kept in
 * mMuteItemsDialog so that it can be replaced.
 */
package com.fennoria.config_impl.presenter

import android.content.DialogInterface
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast

import androidx.preference.PreferenceScreen

import com.fennoria.config_impl.R
import com.fennoria.core.util.MuteValidator
import com.fennoria.domain.LocaleConfig
import com.fennoria.domain.MuteConfig
import com.fennoria.domain.MuteType
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.repository.MuteRepository

import jp.quasatro.ui.MyAlertDialog

class ShowMuteItemsPresenter(
    private val muteType: MuteType,
    private val pref: PreferenceScreen,
    private val delegate: MuteItemsPresenterDelegate,
) {
    private val activity = delegate.activity

    /**
     * Holds the list dialog now on screen. It stays null until showMuteItems first runs, and while
     * it is null reopenMuteItemsDialog does nothing.
     */
    private var mMuteItemsDialog: IconAlertDialog? = null

    /**
     * Row indexes from showMuteItems, and the positions passed to edit and delete, are positions
     * in this list.
     */
    private fun getTargetArray(): ArrayList<String> {
        return when (muteType) {
            MuteType.User -> MuteConfig.users
            MuteType.Word -> MuteConfig.words
            MuteType.App -> MuteConfig.apps
        }
    }

    /**
     * Rebuilds the list dialog from current data. It keeps the scroll place by selecting the old
     * first visible row in the new list.
     */
    private fun reopenMuteItemsDialog() {
        mMuteItemsDialog?.let {
            val oldPos = it.listView?.firstVisiblePosition ?: 0
            // 前のダイアログを閉じて、開き直す
            mMuteItemsDialog?.dismiss()
            showMuteItems()
            // showMuteItems has just stored the new dialog in mMuteItemsDialog, so this scrolls
            // the new list, not the dismissed one.
            mMuteItemsDialog?.listView?.setSelection(oldPos)
        }
    }

    /**
     * A negative positionToEdit means adding a new entry; zero or more edits the entry at that
     * position. target is the old entry when editing and empty when adding.
     */
    private fun showMuteEditDialog(positionToEdit: Int) {
        val editText = EditText(activity)
        val builder = MyAlertDialog.Builder(activity)
        builder.setView(editText)
        val target = if (positionToEdit >= 0) getTargetArray()[positionToEdit] else ""
        when (muteType) {
            MuteType.Word -> {
                editText.setHint(R.string.config_mute_words_hint)
                if (positionToEdit >= 0) {
                    editText.setText(target)
                }
                builder.setTitle(R.string.config_mute_words)
                builder.setMessage(R.string.config_mute_words_message)
                builder.setIcon(TPIcons.muteWord.toDrawable(activity))
            }
            MuteType.User -> {
                editText.setHint(R.string.config_mute_users_hint)
                if (positionToEdit >= 0) {
                    editText.setText(target)
                } else {
                    // New user entries start with @ already typed.
                    editText.setText("@")
                }
                builder.setTitle(R.string.config_mute_users)
                builder.setMessage(R.string.config_mute_users_message)
                builder.setIcon(TPIcons.muteUser.toDrawable(activity))
            }
            MuteType.App -> {
                editText.setHint(R.string.config_mute_clients_hint)
                if (positionToEdit >= 0) {
                    editText.setText(target)
                }
                builder.setTitle(R.string.config_mute_clients)
                builder.setMessage(R.string.config_mute_clients_message)
                builder.setIcon(TPIcons.muteApp.toDrawable(activity))
            }

        }
        builder.setPositiveButton(R.string.common_ok, null)
        builder.setNegativeButton(R.string.common_cancel, null)
        val dialog = builder.create()
        // Asks for the soft keyboard to stay visible once the field gets focus.
        editText.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                dialog.window?.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                )
            }
        }
        dialog.show()
        // The OK handler is set on the shown dialog's button in place of the builder's null
        // listener, so an early return on invalid input leaves the dialog open.
        val positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        positiveButton.setOnClickListener(View.OnClickListener {
            // check if target string is valid
            val newValue = editText.text.toString()
            // The fourth argument tells the validator whether this is an add, and target passes
            // the original entry.
            val validateResult = MuteValidator.isValid(activity, newValue, muteType, positionToEdit < 0, target)
            if (!validateResult.valid) {
                // Invalid input with an empty message is rejected silently, with no toast.
                if (validateResult.message.isNotEmpty()) {
                    Toast.makeText(activity, validateResult.message, Toast.LENGTH_SHORT).show()
                }
                return@OnClickListener
            }

            // 入力値をセットし、ダイアログを閉じる
            if (positionToEdit < 0) {
                MuteConfig.append(muteType, newValue)
            } else {
                MuteConfig.replace(muteType, positionToEdit, newValue)
            }

            // Saves first, then refreshes the count in the preference title and rebuilds the list
            // so the change shows. This edit dialog closes last.
            MuteRepository.getInstance().saveAndReload() // 変更を保存
            delegate.setMutePreferenceTitle(muteType, pref)
            reopenMuteItemsDialog()
            dialog.dismiss()
        })
    }

    /**
     * Builds the per-entry menu for index. Edit reuses showMuteEditDialog with that index. Delete
     * removes the entry and runs the same save, title and reopen steps as an edit.
     */
    private fun showMuteItemMenu(index: Int) {
        val builder = createIconAlertDialogBuilderFromIconProvider(activity)
        builder.setTitle(getTargetArray()[index])
        builder.addMenu(R.string.config_mute_edit, TPIcons.editMuteData) {  // 「編集」を選択した場合
            showMuteEditDialog(index)
        }
        builder.addMenu(R.string.config_mute_delete, TPIcons.deleteMuteData) {  // 「削除」を選択した場合
            // delete target string
            MuteConfig.removeAt(muteType, index)
            MuteRepository.getInstance().saveAndReload() // 変更を保存
            delegate.setMutePreferenceTitle(muteType, pref)
            reopenMuteItemsDialog()
        }
        builder.setPositiveButton(R.string.common_cancel)
        builder.show()
    }

    private fun showSortConfirmDialog() {
        val builder = createIconAlertDialogBuilderFromIconProvider(activity)
        builder.setTitle(R.string.config_mute_sort)
        builder.setIcon(R.drawable.ic_baseline_sort_24)
        builder.setMessage(R.string.config_mute_sort_confirm_message)
        builder.setPositiveButton(R.string.common_ok) {
            startSort()
        }
        builder.setNegativeButton(R.string.common_cancel)
        builder.show()
    }

    private fun startSort() {
        // Sorts the list by the current locale, saves it and rebuilds the dialog. The title is
        // left alone because sorting keeps the count.
        MuteConfig.sort(muteType, LocaleConfig.currentLocale)
        MuteRepository.getInstance().saveAndReload()
        reopenMuteItemsDialog()
    }

    fun showMuteItems() {
        val builder = createIconAlertDialogBuilderFromIconProvider(activity)


        when (muteType) {
            MuteType.Word -> {
                builder.setTitle(R.string.config_mute_words)
                builder.setIcon(TPIcons.muteWord.toDrawable(activity))
            }
            MuteType.User -> {
                builder.setTitle(R.string.config_mute_users)
                builder.setIcon(TPIcons.muteUser.toDrawable(activity))
            }
            MuteType.App -> {
                builder.setTitle(R.string.config_mute_clients)
                builder.setIcon(TPIcons.muteApp.toDrawable(activity))
            }
        }

        // アイテムの設定
        val count = getTargetArray().size
        // count is read once. An empty list gets a type-specific message instead of rows.
        if (count != 0) {
            getTargetArray().forEachIndexed { index, item ->
                builder.addMenu(item, 0) {
                    // Each row captures its own index, so the third row opens the menu for index
                    // 2.
                    showMuteItemMenu(index)
                }
            }
        } else {
            // no mute data message
            when (muteType) {
                MuteType.Word -> {
                    builder.setMessage(R.string.config_mute_no_words)
                }
                MuteType.User -> {
                    builder.setMessage(R.string.config_mute_no_users)
                }
                MuteType.App -> {
                    builder.setMessage(R.string.config_mute_no_clients)
                }
            }
        }

        builder.setAutoCloseDialog(false)

        // button
        builder.setPositiveButton(R.string.common_ok)
        builder.setNegativeButton(R.string.config_mute_add)
        // Sort is offered only for two or more entries. The neutral listener below checks the same
        // condition, so it only wires a button that was added.
        if (count >= 2) {
            builder.setNeutralButton(R.string.config_mute_sort)
        }

        val dialog = builder.create()
        dialog.show()

        // The add button opens the edit dialog with -1, meaning a new entry.
        val negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        negativeButton.setOnClickListener {
            // 追加ボタン
            showMuteEditDialog(-1)
        }
        if (count >= 2) {
            val neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
            neutralButton.setOnClickListener {
                // ソートボタン
                showSortConfirmDialog()
            }
        }
        // Stored last, after the buttons are wired, so that later edits, deletes and sorts can
        // find and replace this dialog.
        mMuteItemsDialog = dialog
    }
}
