/*
 * Downloads the bytes at a URL and stores them as a media file. It then returns a user-facing
 * message with the saved file name on success, or a failure message with the exception text. The
 * public downloadAndSaveTo reads TPImageConfig.imageSaveDirectory and picks a branch: a MediaStore
 * insert on Android 10+ when the directory is not a SAF URI, otherwise a SAF document or a plain
 * file. Each branch opens an output stream and passes it to the private downloadAndSaveTo, which
 * fetches the bytes and copies them with IOUtil.copyFile. Each branch catches IOException and
 * turns it into the failure message. createDisplayName builds timestamp-style names from a Date.
 */
package com.fennoria.shared_core.util

import android.os.Build
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import com.fennoria.shared_core.MediaSaveDirectory
import com.fennoria.shared_core.R
import com.fennoria.shared_core.TPImageConfig
import jp.quasatro.util.IOUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.OkHttp3Util
import jp.quasatro.util.StorageUtil
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import java.util.Date

/**
 * The context supplies the ContentResolver, the OkHttp client and the localized result strings.
 */
class MediaDownloadDelegate(
    private val context: android.content.Context,
    private val logger: MyLogger,
) {
    /**
     * Picks which MediaStore collection the Android 10+ branch inserts the new row into.
     */
    enum class MediaStoreType {
        Image,
        Video,
        Download,
    }

    /**
     * The return value is a message to show the user, not a path or URI. The callback is handed
     * unchanged to IOUtil.copyFile.
     */
    fun downloadAndSaveTo(
        url: String,
        mimeType: String,
        displayName: String,
        filenameExt: String,
        callback: IOUtil.OnDownloadCallback,
    ): String {
        val mediaSaveDirectory = TPImageConfig.imageSaveDirectory
        logger.dd("mediaSaveDirectory: $mediaSaveDirectory")
        // A SAF save directory always takes the second branch, even on Android 10+, because
        // MediaStore relative paths cannot address a picked document tree.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !mediaSaveDirectory.isSAFUri) {
            downloadAndSaveToAfterAndroid10(
                mediaSaveDirectory,
                url,
                mimeType,
                displayName,
                filenameExt,
                callback
            )
        } else {
            downloadAndSaveToUntilAndroid9OrSAF(
                mediaSaveDirectory,
                url,
                mimeType,
                displayName,
                filenameExt,
                callback
            )
        }
    }

    // Android Q 以降
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun downloadAndSaveToAfterAndroid10(
        mediaSaveDirectory: MediaSaveDirectory,
        url: String,
        mimeType: String,
        displayName: String,
        filenameExt: String,
        callback: IOUtil.OnDownloadCallback,
    ): String {
        val start = System.currentTimeMillis()
        logger.dd("start")

        return try {
            val resolver = context.contentResolver
            val displayFileName = "$displayName.$filenameExt"
            val values = GalleryUtil.makeValues(
                mimeType,
                displayFileName,
                displayFileName
            )

            // for Android Q
            val relativePath = when (mediaSaveDirectory.value) {
                // The configured directory is compared by absolute path with the two known
                // locations. Any other directory, including a custom one, is stored under the DCIM
                // subfolder.
                StorageUtil.getInternalStorageDcimFennoRiaDirectoryAsFile().absolutePath -> {
                    "DCIM/${StorageUtil.EXTERNAL_FILE_DIRNAME}"
                }
                StorageUtil.getInternalStorageDownloadDirectoryAsFile().absolutePath -> {
                    "Download"
                }
                else ->
                    "DCIM/${StorageUtil.EXTERNAL_FILE_DIRNAME}" // フォールバック
            }
            // The Download check comes first, so a video saved to the download directory goes into
            // the Downloads collection, not the Video one.
            val mediaStoreType = when {
                relativePath == "Download" -> MediaStoreType.Download
                mimeType.startsWith("video") -> MediaStoreType.Video
                else -> MediaStoreType.Image
            }
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            // While IS_PENDING is 1, other apps do not see the row. It is reset to 0 only after
            // the bytes are fully written.
            values.put(MediaStore.Images.Media.IS_PENDING, 1)
            val contentUri = when(mediaStoreType) {
                MediaStoreType.Image -> MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                MediaStoreType.Video -> MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                MediaStoreType.Download -> MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            }
            val uri = resolver.insert(
                contentUri,
                values
            )!!
            try {
                resolver.openFileDescriptor(uri, "w", null).use { pfd ->
                    FileOutputStream(pfd!!.fileDescriptor).use { os ->
                        downloadAndSaveTo(url, os, callback)
                    }
                }
            } catch (e: IOException) {
                // Deleting the pending row keeps a half-written entry out of the collection.
                // Rethrowing lets the outer catch build the failure message.
                resolver.delete(uri, null, null)
                throw e
            }
            // Clearing first makes the update touch only IS_PENDING, leaving the name, MIME type
            // and path as inserted.
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)

            logger.ddWithElapsedTime(
                "loaded, [$displayFileName] [$url] [$uri] elapsed[{elapsed}ms]",
                start
            )
            context.getString(R.string.browser_save_image_saved, displayFileName)
        } catch (e: IOException) {
            logger.ee(e)
            // The exception message goes on its own line after the localized failure text.
            context.getString(R.string.browser_save_image_cannot_save) + "\n" + e.message
        }
    }

    // Android 9 以前、または SAF 指定時
    private fun downloadAndSaveToUntilAndroid9OrSAF(
        mediaSaveDirectory: MediaSaveDirectory,
        url: String,
        mimeType: String,
        displayName: String,
        filenameExt: String,
        callback: IOUtil.OnDownloadCallback,
    ): String {
        val start = System.currentTimeMillis()
        val displayFileName = "$displayName.$filenameExt"
        var os: OutputStream? = null

        return try {
            // The stream is null when the SAF tree gives no file or when the target file already
            // exists. In that case a failure message without details is returned, and the finally
            // block still runs with a null stream.
            os = getImageSaveOutputStream(mediaSaveDirectory, mimeType, displayName, displayFileName)
            if (os == null) {
                logger.ee("output stream is null")
                return context.getString(R.string.browser_save_image_cannot_save)
            }

            // 保存
            downloadAndSaveTo(url, os, callback)

            // A SAF document is already known to its provider, so only plain files need
            // registering with the media database.
            if (mediaSaveDirectory.isSAFUri) {
                // SAFの場合はすでにContentResolver経由で登録されているのでマネージャーへの更新は不要
                logger.dd("ContentResolver 経由で出力しているのでギャラリーの更新は不要")
            } else {
                // マネージャーへ登録する
                val imageSaveFullPath = "$mediaSaveDirectory/${displayFileName}"
                logger.dd("ギャラリーの更新[$imageSaveFullPath]")
                // This registers the written file so gallery apps can list it; it uses the same
                // display name for both name arguments.
                GalleryUtil.updateGalleryViaContentResolverForUntilAndroid9(
                    context,
                    imageSaveFullPath,
                    mimeType,
                    displayFileName,
                    displayFileName
                )
            }
            logger.ddWithElapsedTime(
                "loaded, [$displayFileName] [$url] elapsed[{elapsed}ms]",
                start
            )
            // メッセージの表示
            context.getString(R.string.browser_save_image_saved, displayFileName)
        } catch (e: IOException) {
            logger.ee(e)
            context.getString(R.string.browser_save_image_cannot_save) + "\n" + e.message
        } finally {
            // The output stream is closed here whether the save succeeded or failed. The Android
            // 10+ branch closes its stream with use instead.
            IOUtil.forceClose(os)
        }
    }

    private fun getImageSaveOutputStream(
        mediaSaveDirectory: MediaSaveDirectory,
        mimeType: String,
        displayName: String,
        fileName: String
    ): OutputStream? {
        // For SAF, the document is created under the picked tree with the name without extension,
        // together with the MIME type.
        return if (mediaSaveDirectory.isSAFUri) {
            val pickedDir = mediaSaveDirectory.toPickedDir(context)
            val newFile = pickedDir?.createFile(mimeType, displayName)
            if (newFile != null) {
                context.contentResolver.openOutputStream(newFile.uri)
            } else {
                logger.ee("保存権限がないので保存不可")
                null
            }
        } else {
            File(mediaSaveDirectory.value).mkdirs()
            val imageSaveFullPath = "$mediaSaveDirectory/${fileName}"
            val file = File(imageSaveFullPath)
            // An existing file is never overwritten: the method logs the clash and returns null,
            // so the caller reports failure.
            if (file.exists().not()) {
                FileOutputStream(imageSaveFullPath)
            } else {
                logger.ee("既にファイルが存在しているので保存不可[$fileName]")
                null
            }
        }
    }

    /**
     * This method closes only the input stream it opens; the caller owns and closes os.
     */
    private fun downloadAndSaveTo(url: String, os: OutputStream, callback: IOUtil.OnDownloadCallback) {
        // ファイル作成開始
        logger.dd("start, url[$url]")

        // ダウンロード
        var downloadInputStream: InputStream? = null
        try {
            val urlObj = URL(url)
            val host = urlObj.host
            // The check matches the host exactly or as a subdomain: "pbs.twitter.com" qualifies,
            // "nottwitter.com" does not.
            if (host != null && (host == "twitter.com" || host.endsWith(".twitter.com"))) {
                logger.dd("DM画像認証")
                // DM画像
                downloadInputStream = DMImageUtil.getDMImageAsStream(url)
            }

            // The length stays 0 for the DM path or when the server sends no Content-Length
            // header.
            var contentLength = 0L

            // DM画像でなければ、OKHttp 経由で取得
            if (downloadInputStream == null) {
                val client = Twitter4JUtil.getOkHttpClient(context)
                val response = OkHttp3Util.getUrlResponseWithRedirect(client, url)
                    ?: throw IOException("connection error[$url]")
                downloadInputStream = response.body!!.byteStream()

                contentLength = (response.header("Content-Length")?.toLong() ?: 0)
            }

            logger.dd("url[$url], length[$contentLength]")
            // A false result from copyFile becomes an IOException, so both save branches handle it
            // like any other I/O error; the MediaStore branch then deletes its pending row.
            if (!IOUtil.copyFile(
                    downloadInputStream,
                    os,
                    contentLength,
                    callback
                )
            ) throw IOException("download failed[$url]")
        } finally {
            IOUtil.safeClose(downloadInputStream)
        }
    }

    companion object {
        fun createDisplayName(d: Date): String {
            // The result follows a yyyyMMdd-HHmmss pattern. Date's getters give the year minus
            // 1900 and a zero-based month, so a month value of 0 prints as "01".
            return String.format(
                "%4d%02d%02d-%02d%02d%02d",
                d.year + 1900,
                d.month + 1,
                d.date,
                d.hours,
                d.minutes,
                d.seconds
            )
        }

    }
}
