/*
 * Shows the recent hashtags stored in shared preferences as a menu, and calls the callback passed
 * to show with the hashtag the user picks. The Remove button, or a long-press on a row, opens a
 * multi-choice dialog. Confirming that leads to a delete confirmation, which removes the chosen
 * entries and saves the list. Every way out of the delete flow reopens the hashtag menu. Each
 * dialog reloads the list from preferences, so the menu shows what was just saved.
 */
package com.fennoria.core.presenter

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity

import com.fennoria.common.util.PrefUtil
import com.fennoria.core.R
import com.fennoria.domain.RecentHashtags
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.SoftKeyboardUtil

import java.util.LinkedList

class ShowHashtagListMenuPresenter(private val context: Context) {

    /**
     * Set by show; the menu items call it, so show must run before any menu is built.
     */
    private lateinit var onHashtagSelected: (String) -> Unit

    fun show(onHashtagSelected: (hashtag: String) -> Unit) {
        this.onHashtagSelected = onHashtagSelected
        showHashtagMenu()
    }

    /**
     * Assigned after the builder creates the dialog; the long-click handler dismisses it, which is
     * only reached once the dialog is showing.
     */
    lateinit var mDialog: IconAlertDialog
    private fun showHashtagMenu() {
        val builder = createIconAlertDialogBuilderFromIconProvider(context)
        builder.setTitle(R.string.hashtag)

        val sharedPreferences = PrefUtil.getSharedPreferences()
        val recentHashtags = RecentHashtags.load(sharedPreferences)

        // With no hashtags only a toast appears, and mDialog keeps whatever it held before.
        if (recentHashtags.size == 0) {
            Toast.makeText(context, R.string.no_recent_hashtags, Toast.LENGTH_SHORT).show()
            return
        }

        recentHashtags.forEach { hashtag ->
            builder.addMenu("#$hashtag", TPIcons.hashtagIcon) {
                onHashtagSelected(hashtag)
            }
        }

        // 閉じる
        builder.setPositiveButton(R.string.common_cancel)
        builder.setNegativeButton(R.string.draft_remove) {
            showMultiChoiceAndDeleteMenu()
        }
        // Long-presses on indices outside the list are consumed without effect; a valid index
        // opens the delete dialog with that row pre-checked and closes this menu.
        builder.setLongClickAction { which ->
            if (which < 0 || which >= recentHashtags.size) {
                return@setLongClickAction true
            }

            showMultiChoiceAndDeleteMenu(which)
            mDialog.dismiss()

            return@setLongClickAction true
        }

        // 表示
        mDialog = builder.create()
        mDialog.show()
    }

    private val logger = MyLogger("")

    internal fun showMultiChoiceAndDeleteMenu(targetIndex: Int?=null) {
        if(context is FragmentActivity) {
            (context as FragmentActivity).currentFocus?.let {
                SoftKeyboardUtil.hideSoftKeyboard(context, it)
            }
        }

        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.select_items_to_delete)

        val sharedPreferences = PrefUtil.getSharedPreferences()
        val recentHashtags = RecentHashtags.load(sharedPreferences)

        if (recentHashtags.size == 0) {
            Toast.makeText(context, R.string.no_recent_hashtags, Toast.LENGTH_SHORT).show()
            return
        }

        // リスト表示
        val labels = recentHashtags.map { "#$it" }
        // AlertDialog writes the user's toggles back into this checkedItems array, so the positive
        // button reads target directly; targetIndex 2 with four tags gives [false, false, true,
        // false].
        val target = BooleanArray(recentHashtags.size) { index ->
            // 対象を選択状態に（項目を長押ししたとき用の動作）
            targetIndex?.let { index == it } == true
        }
        builder.setMultiChoiceItems(labels.toTypedArray(), target) { _/*dialog*/, _/*which*/, _/*isChecked*/ ->
        }

        builder.setPositiveButton(R.string.common_delete) { _, _ ->
            logger.dd("target: ${target.joinToString()}")

            // 選択されたもの
            val selected = target.asList().mapIndexedNotNull { index, bl -> if (bl) index else null }.toHashSet()

            // Deleting with nothing checked just returns to the hashtag menu.
            if (selected.isEmpty()) {
                restartHashtagMenu()
                return@setPositiveButton
            }

            confirmDelete(recentHashtags, selected)
        }
        builder.setNegativeButton(R.string.common_cancel) { _, _ ->
            restartHashtagMenu()
        }

        builder.create().show()
    }

    internal fun restartHashtagMenu() {
        // Posting to the main looper defers reopening until the current click handler has
        // returned.
        Handler(Looper.getMainLooper()).post { showHashtagMenu() }
    }

    private fun confirmDelete(recentHashtags: LinkedList<String>, selected: java.util.HashSet<Int>) {
        val dialogBuilder = MyAlertDialog.Builder(context)
        dialogBuilder.setTitle(R.string.draft_remove_confirm_title)

        val msg = SpannableStringBuilder()
        msg.append(context.getString(R.string.delete_hashtag_confirm))
        msg.append("\n")
        // Sorting lists the tags in menu order and lets removal run from the highest index.
        val sortedTargetIndices = selected.toSortedSet()
        sortedTargetIndices.forEach { index ->
            msg.append("\n#${recentHashtags[index]}")
        }

        dialogBuilder.setMessage(msg)
        // For [a, b, c] with {0, 2}, removing 2 then 0 leaves [b], while removing 0 first would
        // make index 2 out of range.
        dialogBuilder.setPositiveButton(R.string.common_delete) { _, _ ->
            // 後ろから削除してインデックスのずれを防ぐ
            sortedTargetIndices.reversed().forEach { index ->
                recentHashtags.removeAt(index)
            }
            // The reopened menu reloads from preferences, so it reflects this save.
            RecentHashtags.save(recentHashtags)

            restartHashtagMenu()
        }
        dialogBuilder.setNegativeButton(R.string.common_cancel) { _, _ ->
            restartHashtagMenu()
        }
        dialogBuilder.show()
    }

}
