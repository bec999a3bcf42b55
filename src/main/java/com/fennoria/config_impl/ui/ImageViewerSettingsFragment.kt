/*
 * Builds the image viewer settings page: two on/off switches, a row that shows and changes the
 * image save folder, and a row that resets that folder. Tapping the folder row opens a menu with
 * two fixed storage folders and a "..." entry that starts the system folder picker. A picked tree
 * URI is persisted with read and write permission and is saved only if the folder is writable.
 * Every route that changes the folder saves through TPImageConfig.saveImageSaveDirectory and then
 * refreshes the folder row's summary. That refresh reads mImageSaveDirectoryPreferenceScreen, so
 * it only works after addPreferenceContents has created that row.
 */
package com.fennoria.config_impl.ui

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.documentfile.provider.DocumentFile
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreference
import com.fennoria.config_impl.ConfigColor
import com.fennoria.config_impl.R
import com.fennoria.core.util.DocumentTreeUriConverter
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.MediaSaveDirectory
import com.fennoria.shared_core.TPImageConfig
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.StorageUtil
import java.io.File

class ImageViewerSettingsFragment : ConfigFragmentBase() {
    /**
     * Assigned only in addPreferenceContents; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mImageSaveDirectoryPreferenceScreen: PreferenceScreen
    /**
     * Resolved on first use, so the cast to ConfigActivity only fails then, if the host activity
     * is of another type.
     */
    private val logger by lazy { (activity as ConfigActivity).logger }

    /**
     * Registered as a field initializer so registration happens while the fragment is constructed,
     * before it is created, as the Activity Result API requires; a cancelled picker delivers null,
     * which is dropped without saving.
     */
    private val imageSaveFolderPickerLauncher: ActivityResultLauncher<Uri?> = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { treeUri ->
        _saveImageSaveFolderTreeUri(treeUri ?: return@registerForActivityResult)
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private fun _saveImageSaveFolderTreeUri(treeUri: Uri) {
        val context = requireActivity()

        // A null DocumentFile is logged and ends the call with nothing saved or changed.
        val pickedDir = DocumentFile.fromTreeUri(context, treeUri)
        logger.dd("treeUri[" + treeUri + "], file[" + pickedDir?.name + "][" + pickedDir?.uri + "]")
        if (pickedDir == null) {
            logger.ee("pickedDir is null")
            return
        }

        // 次回起動時に使えるように Persist
        context.contentResolver.takePersistableUriPermission(
            treeUri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )

        // 選択したのがパーミッションを持つ必要があること
        if (!pickedDir.canWrite()) {
            // Leaves the stored folder as it was, so the user can pick again.
            Toast.makeText(context, "Cannot write to directory, select other.", Toast.LENGTH_SHORT).show()
            return
        }
        // The URI is stored as a string in the same setting that savePath fills with plain paths.
        TPImageConfig.saveImageSaveDirectory(treeUri.toString())
        _updateImageSaveDirectoryPreferenceScreenSummary()
    }

    /**
     * Picks the summary text by the kind of stored value: a SAF tree URI shows the DocumentFile
     * name, or a full path rebuilt from the URI if no DocumentFile is available, and a plain path
     * is shown exactly as stored.
     */
    internal fun _updateImageSaveDirectoryPreferenceScreenSummary() {
        val imageSaveDirectoryConfigValue: MediaSaveDirectory = TPImageConfig.imageSaveDirectory

        if (imageSaveDirectoryConfigValue.isSAFUri) {
            // Throws if the fragment is no longer attached to an activity.
            val pickedDir = imageSaveDirectoryConfigValue.toPickedDir(activity!!)
            if (pickedDir != null) {
                mImageSaveDirectoryPreferenceScreen.summary = pickedDir.name
            } else {
                val treeUri = imageSaveDirectoryConfigValue.toUri()
                mImageSaveDirectoryPreferenceScreen.summary =
                    DocumentTreeUriConverter.getFullPathFromTreeUri(treeUri, activity)
            }
        } else {
            val path = imageSaveDirectoryConfigValue.value
            mImageSaveDirectoryPreferenceScreen.summary = path
        }
    }

    @SuppressLint("InlinedApi")
    private fun showImageSaveFolderPicker() {
        // Passing null gives the picker no starting folder.
        imageSaveFolderPickerLauncher.launch(null)
    }

    /**
     * Used for the fixed menu folders; the folder is created first if missing, then stored as a
     * plain path and the summary is refreshed.
     */
    private fun savePath(path: String) {
        val saveFolder = File(path)
        if (!saveFolder.exists()) {
            saveFolder.mkdirs()
        }

        TPImageConfig.saveImageSaveDirectory(path)
        Toast.makeText(context, "changed[$path]", Toast.LENGTH_SHORT).show()
        _updateImageSaveDirectoryPreferenceScreenSummary()
    }

    private fun showImageSaveFolderTypeDialog() {
        val context = requireContext()
        val builder = createIconAlertDialogBuilderFromIconProvider(context)
        val colorBlue = TPColor.COLOR_BLUE

        // 内部ストレージ - 本アプリ用のフォルダ
        val internalStorageDcimFennoRiaDirectory = StorageUtil.getInternalStorageDcimFennoRiaDirectoryAsFile()
        // Each fixed entry is labelled with the full absolute path it will save.
        builder.addMenu(
            internalStorageDcimFennoRiaDirectory.absolutePath,
            TPIcons.previewImage.withColor(colorBlue)
        ) {
            // 内部ストレージのフォルダを選択した場合
            savePath(internalStorageDcimFennoRiaDirectory.absolutePath)
        }

        // 内部ストレージ - ダウンロード
        val internalStorageDownloadDirectoryAsFile = StorageUtil.getInternalStorageDownloadDirectoryAsFile()
        builder.addMenu(
            internalStorageDownloadDirectoryAsFile.absolutePath,
            TPIcons.download.withColor(colorBlue)
        ) {
            // ダウンロード フォルダを選択した場合
            savePath(internalStorageDownloadDirectoryAsFile.absolutePath)
        }

        // ピッカーで任意のフォルダを選択する
        builder.addMenu("...", TPIcons.folder.withColor(colorBlue)) {
            showImageSaveFolderPicker()
        }
        builder.show()
    }

    override fun addPreferenceContents(activity: ComponentActivity, root: PreferenceScreen) {
        // 画像ビューアのタップで戻るボタン処理
        SwitchPreference(activity).apply {
            // Switch values persist under these keys and read as true until the user changes them.
            key = "ImageViewerBackOnTap"
            setTitle(R.string.config_image_viewer_back_on_tap_title)
            setSummary(R.string.config_image_viewer_back_on_tap_summary)
            setIcon(g3.PauseIcon.BACK, ConfigColor.APP)
            setDefaultValue(true)
            root.addPreference(this)
        }

        // 画像ビューアの上下スワイプで閉じるボタン処理
        SwitchPreference(activity).apply {
            key = "ImageViewerVerticalSwipeToClose"
            setTitle(R.string.config_image_viewer_vertical_swipe_to_close_title)
            setSummary(R.string.config_image_viewer_vertical_swipe_to_close_summary)
            setIcon(g3.PauseIcon.BACK, ConfigColor.APP)
            setDefaultValue(true)
            root.addPreference(this)
        }

        // 画像保存フォルダ設定
        mImageSaveDirectoryPreferenceScreen = preferenceManager.createPreferenceScreen(activity).apply {
            setTitle(R.string.config_image_save_directory)
            setIcon(g3.PauseIcon.DOWNLOAD, ConfigColor.APP)
            setOnPreferenceClickListener {
                showImageSaveFolderTypeDialog()
                true
            }
        }
        // Must run after the row is assigned above and before it is shown, so the row appears with
        // the current folder.
        _updateImageSaveDirectoryPreferenceScreenSummary()
        root.addPreference(mImageSaveDirectoryPreferenceScreen)

        // 画像保存フォルダ設定をリセットする
        val resetImageSaveFolderPreferenceScreen = preferenceManager.createPreferenceScreen(activity).apply {
            setTitle(R.string.config_reset_image_save_directory)
            setIcon(g3.PauseIcon.CCW, ConfigColor.APP)
            setOnPreferenceClickListener {
                val builder = MyAlertDialog.Builder(activity)
                builder.setMessage(R.string.config_reset_image_save_directory_confirm)
                builder.setPositiveButton(R.string.common_ok) { _: DialogInterface, _: Int ->
                    TPImageConfig.saveImageSaveDirectory(TPImageConfig.defaultImageSaveDirectory.absolutePath)
                    _updateImageSaveDirectoryPreferenceScreenSummary()
                }
                builder.setNegativeButton(R.string.common_cancel, null)
                builder.show()
                true
            }
        }
        root.addPreference(resetImageSaveFolderPreferenceScreen)
    }
}
