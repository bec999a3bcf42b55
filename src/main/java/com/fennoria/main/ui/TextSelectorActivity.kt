/*
 * Shows the string passed in the "TEXT" extra in an editable field and lets the user act on
 * whatever range of it is selected. Each of the three buttons reads the selection through
 * getSelectedText and treats an empty result as nothing selected. Mute validates the word, asks
 * for confirmation and stores it. Search sends the text to a web search or offers a chooser. Copy
 * puts the text on the clipboard and closes the screen. Application config, theme and orientation
 * are applied before the layout is inflated and shown.
 */
package com.fennoria.main.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.fennoria.core.util.MuteValidator
import com.fennoria.domain.AccountId
import com.fennoria.domain.DeckType
import com.fennoria.domain.MuteConfig
import com.fennoria.domain.MuteType
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.main.R
import com.fennoria.main.databinding.ActivityTextSelectorBinding
import com.fennoria.main_usecase_api.EditionDetector
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import com.fennoria.shared_core.asMainActivityProvider
import com.fennoria.shared_core.repository.MuteRepository
import com.fennoria.shared_core.util.SharedUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil
import org.koin.android.ext.android.inject

class TextSelectorActivity : Activity() {

    private val sharedUtilProvider: SharedUtilProvider by inject()
    private val editionDetector: EditionDetector by inject()

    private val logger: MyLogger = MyLogger("")
    private lateinit var binding: ActivityTextSelectorBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedUtilProvider.setupApplicationConfig(this, logger)
        sharedUtilProvider.setTheme(this, ThemeType.WithToolbar)
        SharedUtil.setRequestedOrientation(this)
        binding = ActivityTextSelectorBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // If the extra is missing, getStringExtra returns null, and setText(null) leaves the field
        // empty, so every button then sees an empty selection.
        val intent = intent
        if (intent != null) {
            val text = intent.getStringExtra("TEXT")
            binding.text.setText(text)
            binding.text.requestFocus()
        }

        // The handlers are attached only after the text is set, so any click reads the already
        // filled field.
        binding.muteButton.setOnClickListener { view -> onMuteClicked(view) }
        binding.searchButton.setOnClickListener { view -> onSearchClicked(view) }
        binding.copyButton.setOnClickListener { view -> onCopyClicked(view) }
    }

    // 選択中の文字列を取得
    private fun getSelectedText(): String {
        // A collapsed cursor has equal start and end, so the result is empty, which all three
        // handlers check for.
        val text = binding.text
        // 後ろ向きに選択した場合は start > end になるので並べ替える
        val start = minOf(text.selectionStart, text.selectionEnd)
        // For example, dragging backward from 7 to 3 gives start 3 and end 7, and the call returns
        // the four characters at indexes 3 to 6.
        val end = maxOf(text.selectionStart, text.selectionEnd)
        val result = text.text.subSequence(start, end)
        logger.dd("[$start, $end] [$result]")
        return result.toString()
    }

    // 選択中の文字列をMute登録
    private fun onMuteClicked(view: View) {
        val selectedText = getSelectedText()
        if (selectedText.isEmpty()) {
            // 選択中でなければ何もしない
            return
        }

        // Mute登録用に文字列をチェック
        val confirmResult = MuteValidator.isValid(this, selectedText, MuteType.Word, true, "")
        // The word is validated as MuteType.Word before any dialog is shown, so invalid text never
        // reaches confirmMute.
        logger.dd(confirmResult.toString())
        if (!confirmResult.valid) {
            // メッセージ不要の場合は無処理で終了
            if (confirmResult.message.isNotEmpty()) {
                Toast.makeText(this, confirmResult.message, Toast.LENGTH_SHORT).show()
            }
            return
        }

        confirmMute(
            this,
            selectedText
        )
    }

    /**
     * Nothing is stored until OK is pressed. The message is the prompt, a blank line, then the
     * word. On OK the word is appended to MuteConfig and saveAndReload runs so the mute takes
     * effect at once. Cancel only dismisses the dialog.
     */
    private fun confirmMute(context: Context, wordString: String) {
        // use IconProvider
        val iconAlertDialogBuilder = createIconAlertDialogBuilderFromIconProvider(context)
        iconAlertDialogBuilder.setMessage(getString(R.string.confirm_to_add_mute_word) + "\n\n" + wordString)
        iconAlertDialogBuilder.setPositiveButton(R.string.common_ok) {
            // Muteワード登録
            MuteConfig.append(MuteType.Word, wordString)
            // 即時反映
            MuteRepository.getInstance().saveAndReload()
            // メッセージ
            Toast.makeText(context, R.string.mute_word_added, Toast.LENGTH_SHORT).show()
        }
        iconAlertDialogBuilder.setNegativeButton(R.string.common_cancel)
        iconAlertDialogBuilder.show()
    }

    private fun onSearchClicked(view: View) {
        val selectedText = getSelectedText()
        if (selectedText.isEmpty()) {
            // 選択中でなければ何もしない
            return
        }

        // Other editions get a chooser between web search and an in-app search.
        if (editionDetector.editionType.isぞーぺん()) {
            // ぞーぺん版はWeb検索のみ
            startWebSearch(selectedText)
        } else {
            selectSearchProvider(selectedText)
        }
    }

    private fun onCopyClicked(view: View) {
        val selectedText = getSelectedText()
        // With nothing selected the screen stays open and only shows a hint, so the user can still
        // select text.
        if (selectedText.isEmpty()) {
            // 選択中でなければメッセージのみ
            Toast.makeText(this, R.string.browser_jb_copy_start_message, Toast.LENGTH_SHORT).show()
            return
        }

        TkUtil.setTextToClipboard(this, selectedText)
        Toast.makeText(this, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()

        // The activity finishes only after a successful copy.
        finish()
    }

    /**
     * Offers two menu entries. Twitter opens the main activity on the SEARCH deck with
     * AccountId.DEFAULT and passes the text as "TARGET_DATA".
     */
    private fun selectSearchProvider(text: String) {
        val alertDialogBuilder = createIconAlertDialogBuilderFromIconProvider(this)
        alertDialogBuilder.addMenu("Web Search", TPIcons.search) {
            // Web検索
            startWebSearch(text)
        }
        alertDialogBuilder.addMenu("Twitter", TPIcons.twitter) {
            // Twitter検索
            val intent = asMainActivityProvider().activityProvider.createMainActivityIntent(this, DeckType.SEARCH, AccountId.DEFAULT)
            intent.putExtra("TARGET_DATA", text)
            startActivity(intent)
        }
        alertDialogBuilder.setNegativeButton(R.string.common_cancel)
        alertDialogBuilder.show()
    }

    private fun startWebSearch(text: String) {
        // This is the standard web search action, and "query" is the extra that web search
        // handlers read the search string from.
        val intent = Intent("android.intent.action.WEB_SEARCH")
        intent.putExtra("query", text)
        startActivity(intent)
    }
}
