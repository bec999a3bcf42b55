/*
 * Lets the user pick a font file, copies it into app-private storage and records its path and
 * display name in FontPathConfig. showFontSelectDialog shows the current font, previews it on the
 * dialog's own message and offers to clear it. Its select button leads to a confirmation dialog
 * that launches the caller-supplied file picker. onFilePicked takes the picked Uri, copies the
 * content through a temporary file and reports success or failure by toast.
 */
package com.fennoria.config_impl.usecase

import android.content.Context
import android.content.DialogInterface
import android.graphics.Typeface
import android.net.Uri
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import com.fennoria.config_impl.R
import com.fennoria.config_impl.ui.AdvancedSettingsFragment
import com.fennoria.shared_core.FontPathConfig
import com.fennoria.shared_core.util.GalleryUtil
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.IOUtil
import jp.quasatro.util.MyLog
import java.io.File

class FontSelectUseCase(private val f: AdvancedSettingsFragment) {

    fun onFilePicked(uri: Uri?) {
        val context = f.activity ?: return

        // The Uri is logged before the null check, so a cancelled pick logs "null" and then
        // returns.
        MyLog.dd(uri.toString())
        if (uri == null) return
        val contentResolver = context.contentResolver
        val contentInfo = GalleryUtil.queryContentInfo(contentResolver, uri)
        MyLog.dd(contentInfo.toString())

        // コピー
        val inputStream = try {
            contentResolver.openInputStream(uri)
        } catch (e: Exception) {
            MyLog.e(e)
            null
        }
        if (inputStream == null) {
            Toast.makeText(context, "failed to save font", Toast.LENGTH_SHORT).show()
            return
        }
        @Suppress("PrivatePropertyName") val SAVED_FONT_FILENAME = "saved_fontfile.ttf"
        // The copy goes to a temporary file first and replaces any earlier font only once complete, so only the latest picked font is kept.
        val tempFilename = "$SAVED_FONT_FILENAME.tmp"
        val outputStream = context.openFileOutput(tempFilename, Context.MODE_PRIVATE)
        // || short-circuits, so the rename is tried only after a full copy. Either failure deletes
        // the temporary file and leaves the previously saved font in place.
        val message = if (!IOUtil.copyFile(inputStream, outputStream) ||
            !File(context.filesDir, tempFilename).renameTo(File(context.filesDir, SAVED_FONT_FILENAME))
        ) {
            File(context.filesDir, tempFilename).delete()
            "failed to save font"
        } else {
            // The stored path names the renamed file under the data directory's files folder. When
            // the provider gives no display name, the fixed filename is stored as the name
            // instead.
            val path = context.applicationInfo.dataDir + "/files/" + SAVED_FONT_FILENAME
            // パスの保存
            FontPathConfig.save(path, contentInfo.displayName ?: SAVED_FONT_FILENAME)
            "font selected [" + contentInfo.displayName + "]"
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    private fun showFileSelectViaSAF(fontFilePickerLauncher: ActivityResultLauncher<String>) {
        val context = f.activity ?: return
        MyAlertDialog.Builder(context).run {
            setMessage(R.string.config_select_font_choose_font_file)
            setPositiveButton(R.string.common_ok) { _, _ ->
                fontFilePickerLauncher.launch("*/*")
            }
            setNegativeButton(R.string.common_cancel)
            show()
        }
    }

    fun showFontSelectDialog(fontFilePickerLauncher: ActivityResultLauncher<String>) {
        val context = f.activity ?: return
        val dialog = MyAlertDialog.Builder(context).run {
            setTitle(R.string.config_change_font)
            val currentFontFilename = FontPathConfig.getFontFilename()
            setMessage(
                "Current font: "
                    + (currentFontFilename ?: "Not selected")
            )
            setPositiveButton(R.string.config_select_font_file) { _, _ ->
                // SAFでフォントファイルを選んで変更する
                showFileSelectViaSAF(fontFilePickerLauncher)
            }
            // Clear is offered only when a font filename is stored.
            if (currentFontFilename != null) {
                setNeutralButton(R.string.common_clear) { _, _ ->
                    // パスのクリア
                    FontPathConfig.clear()
                }
            }
            setNegativeButton(R.string.common_cancel, null as DialogInterface.OnClickListener?)
            create()
        }
        // The preview below runs after show() so that the dialog's message view can be looked up.
        dialog.show()

        // 現在のフォントを取得してメッセージ部分に適用してみる
        val fontPath = FontPathConfig.fontPath
        if (fontPath != null) {
            // Any failure to load the stored font, including a missing or invalid file, is only
            // logged, and the message keeps its default typeface.
            try {
                val typeface = Typeface.createFromFile(fontPath)
                if (typeface != null) {
                    val messageView = dialog.findViewById(android.R.id.message) as TextView
                    messageView.typeface = typeface
                    MyLog.dd("change message font")
                }
            } catch (e: Throwable) {
                MyLog.e(e)
            }
        }
    }
}
