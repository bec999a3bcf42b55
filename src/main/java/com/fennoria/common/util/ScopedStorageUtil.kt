/*
 * Copies an image file into shared storage and registers it with MediaStore; the caller picks one
 * of two ways by Android version. The older way copies the file into a directory itself and
 * inserts a row that records its absolute path. The newer way inserts a pending row under a
 * relative path, writes the bytes through the returned Uri, then clears the pending flag so the
 * image becomes visible.
 */
package com.fennoria.common.util

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import jp.quasatro.util.IOUtil
import jp.quasatro.util.MyLog

object ScopedStorageUtil {
    // Android 9 までの実装
    fun copyImageFileWithInsertGalleryUntilAndroid9(
        context: Context,
        directory: File,
        filename: String,
        title: String,
        attachedMediaFile: File,
        attachedMediaType: String
    ): Pair<Uri?, String?> {
        directory.mkdirs()
        val newFileName = directory.path + "/" + filename
        val newFile = File(newFileName)
        // A failed copy gives a pair of nulls; after a good copy, the Uri can still be null if
        // insert fails while the path is returned.
        if (!IOUtil.copyFile(attachedMediaFile, newFile)) return Pair(null, null)

        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, title)
        values.put(MediaStore.Images.Media.MIME_TYPE, attachedMediaType)
        // DATA points the media row at the copied file by its absolute path.
        values.put(MediaStore.Images.Media.DATA, newFileName)
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        return Pair(uri, newFileName)
    }

    // Android 10 以降の実装
    fun copyImageFileWithPendingFlagForAfterAndroid10(
        contentResolver: ContentResolver,
        relativePath: String,
        volumeName: String,
        filename: String,
        title: String,
        attachedMediaFile: File,
        attachedMediaType: String
    ): Uri {
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename)
        values.put(MediaStore.Images.Media.TITLE, title)
        values.put(MediaStore.Images.Media.MIME_TYPE, attachedMediaType)
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
        values.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath)
        // A pending row stays hidden from other apps until the flag is cleared below.
        values.put(MediaStore.Images.Media.IS_PENDING, 1)
        // The !! throws if the provider refuses the insert.
        val uri = contentResolver.insert(MediaStore.Images.Media.getContentUri(volumeName), values)!!
        MyLog.dd("IS_PENDING でファイル生成: $uri")
        // The use blocks close the streams and the descriptor even if copying throws, but the row
        // then stays pending.
        contentResolver.openFileDescriptor(uri, "w", null).use { parcelFileDescriptor ->
            FileOutputStream(parcelFileDescriptor!!.fileDescriptor).use { out ->
                FileInputStream(attachedMediaFile).use { inputStream ->
                    IOUtil.copyFile(inputStream, out)
                }
            }
        }
        MyLog.dd("コピー完了")
        // IS_PENDING を clear
        values.clear()
        // Values was cleared first so the update changes only the pending flag.
        values.put(MediaStore.Images.Media.IS_PENDING, 0)
        contentResolver.update(uri, values, null, null)
        MyLog.dd("IS_PENDING=0 でファイル生成完了: $uri")
        return uri
    }
}
