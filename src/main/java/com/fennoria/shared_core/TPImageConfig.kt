/*
 * Resolves where images are saved and stores the user's choice. The path written by
 * saveImageSaveDirectory under "ImageSaveDirectory" is read back on every access to
 * imageSaveDirectory, which falls back to the default directory.
 */
package com.fennoria.shared_core

import com.fennoria.common.util.PrefUtil
import java.io.File
import jp.quasatro.util.MyLog
import jp.quasatro.util.StorageUtil

object TPImageConfig {
    val defaultImageSaveDirectory: File get() {
        return StorageUtil.getInternalStorageDcimFennoRiaDirectoryAsFile()
    }

    val imageSaveDirectory: MediaSaveDirectory get() {
        val path = PrefUtil.sharedPreferences.getString("ImageSaveDirectory", null)
        // A content URI is returned as is, without checking whether it can still be reached.
        if (path != null) {
            // Storage Access Framework 経由かどうかの判定
            if (path.startsWith("content://")) {
                // SAF 経由なはずなのでそのまま利用する
                return MediaSaveDirectory(path, true)
            }

            val dir = File(path)
            // The result of mkdirs is ignored; exists decides whether the stored path is usable.
            dir.mkdirs()
            if (dir.exists()) {
                // 存在するので利用する
                return MediaSaveDirectory(path, false)
            }
        }

        // Reached when nothing is stored or the stored file path could not be created.
        return MediaSaveDirectory(defaultImageSaveDirectory.absolutePath, false)
    }

    fun saveImageSaveDirectory(selectedDirectoryPath: String) {
        MyLog.dd("[${selectedDirectoryPath}]")
        val pref = PrefUtil.sharedPreferences
        val edit = pref.edit()
        edit.putString("ImageSaveDirectory", selectedDirectoryPath)
        // With apply, the next read sees the new value at once, while the disk write happens in
        // the background.
        edit.apply()
    }
}
