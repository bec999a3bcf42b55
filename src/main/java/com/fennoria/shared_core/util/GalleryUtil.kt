/*
 * Reads media metadata from MediaStore and registers saved files so that they appear in the
 * gallery. queryContentInfo fills a ContentInfo from the first row of a query. Fields stay null
 * when the input is null or no row exists. For inserts,
 * updateGalleryViaContentResolverForUntilAndroid9 builds ContentValues through makeValues, which
 * also reads duration and resolution from video files. It then inserts the values into the video
 * or image collection, chosen by MIME type prefix.
 */
package com.fennoria.shared_core.util

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteException
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import jp.quasatro.util.MyLog
import java.io.File
import java.io.IOException
import java.util.Date

/**
 * ギャラリー用ユーティリティ
 */
object GalleryUtil {

    /**
     * MediaStoreからコンテンツ情報を読み込む。
     */
    fun queryContentInfo(resolver: ContentResolver?, uri: Uri?): ContentInfo {
        // This object is returned on every path, so a result with all fields null means that
        // nothing was read.
        val info = ContentInfo()

        if (resolver == null) return info
        if (uri == null) return info

        // A null projection requests all columns. A null cursor or an empty result leaves info
        // untouched, and use closes the cursor in either case.
        resolver.query(
            uri,
            null,
            null,
            null,
            null
        )?.use { cursor ->
            if (!cursor.moveToFirst()) return@use
            info.id = cursor.getColumnAsLong(MediaStore.MediaColumns._ID)
            info.displayName = cursor.getColumnAsString(MediaStore.MediaColumns.DISPLAY_NAME)
            info.title = cursor.getColumnAsString(MediaStore.MediaColumns.TITLE)
            info.size = cursor.getColumnAsLong(MediaStore.MediaColumns.SIZE)
            // DATE_MODIFIED and DATE_ADDED are stored in seconds, so they are multiplied by 1000
            // for Date. For example, 1700000000 becomes 1700000000000 ms.
            cursor.getColumnAsLong(MediaStore.MediaColumns.DATE_MODIFIED)?.let { info.dateModified = Date(it * 1000) }
            cursor.getColumnAsLong(MediaStore.MediaColumns.DATE_ADDED)?.let { info.dateAdded = Date(it * 1000) }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // DATE_TAKEN is already in milliseconds, so it is not converted, and it is read
                // only on Q and above.
                cursor.getColumnAsLong(MediaStore.MediaColumns.DATE_TAKEN)?.let { info.dateTaken = Date(it) }
            }
            info.mimeType = cursor.getColumnAsString(MediaStore.MediaColumns.MIME_TYPE)
            info.width = cursor.getColumnAsInt(MediaStore.MediaColumns.WIDTH)
            info.height = cursor.getColumnAsInt(MediaStore.MediaColumns.HEIGHT)

            MyLog.dd("id:" + info.id)
            MyLog.dd("displayName:" + info.displayName)
            MyLog.dd("title:" + info.title)
            MyLog.dd("size:" + info.size)
            MyLog.dd("date modified:" + info.dateModified)
            MyLog.dd("date added:" + info.dateAdded)
            MyLog.dd("date taken:" + info.dateTaken)
            MyLog.dd("mime/type:" + info.mimeType)
            MyLog.dd("width:" + info.width)
            MyLog.dd("height:" + info.height)
        }

        return info
    }


    /**
     * Every field is mutable and nullable, so queryContentInfo can start from an empty instance
     * and fill only what the row provides.
     */
    data class ContentInfo(
        var id: Long? = null,
        var displayName: String? = null,
        var title: String? = null,
        var size: Long? = null,
        var dateModified: Date? = null,
        var dateAdded: Date? = null,
        var dateTaken: Date? = null,
        var mimeType: String? = null,
        var width: Int? = null,
        var height: Int? = null
    )

    @Throws(IOException::class)
    fun updateGalleryViaContentResolverForUntilAndroid9(
        context: Context,
        filepath: String,
        mimeType: String,
        title: String,
        fileName: String
    ) {
        MyLog.dd("filepath[$filepath], mimeType[$mimeType], title[$title], fileName[$fileName]")

        val file = File(filepath)

        val contentResolver = context.contentResolver
        /**
         * The filepath is passed twice. The File gives DATA and SIZE, and the string is used for
         * reading video metadata.
         */
        val values = makeValues(mimeType, title, fileName, file, filepath)

        // ContentResolver を使って MediaStoreにInsertしてギャラリーに反映させる
        try {
            // Any video MIME type goes to the video collection, and everything else goes to
            // images. The returned uri, even a null one, is only logged. A caught
            // IllegalArgumentException or SQLiteException is logged, and the method returns
            // normally.
            val uri = contentResolver.insert(
                if (mimeType.startsWith("video")) {
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                } else {
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                },
                values
            )
            MyLog.dd("ギャラリー登録完了[$values][$uri]")
        } catch (e: IllegalArgumentException) {
            MyLog.e(e)
        } catch (e: SQLiteException) {
            MyLog.e(e)
        }
    }

    @Throws(IOException::class)
    fun makeValues(
        mimeType: String,
        title: String,
        fileName: String,
        file: File? = null,
        filePath: String? = null
    ) =
        ContentValues(7).apply {
            // An initial capacity of 7 fits an image with a file on Q and above: TITLE,
            // DISPLAY_NAME, DATE_TAKEN, MIME_TYPE, ORIENTATION, DATA and SIZE. A video with
            // metadata puts up to 8 keys, and ContentValues grows to hold them.
            val isVideo = mimeType.startsWith("video")

            // メディア情報の登録
            val now = System.currentTimeMillis()

            put(MediaStore.MediaColumns.TITLE, title)
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)

            if (isVideo) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Q and above, DATE_TAKEN records the registration time in milliseconds,
                    // not the capture time.
                    put(MediaStore.Images.Media.DATE_TAKEN, now)
                }
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                if (file != null) {
                    // DATA holds the file path. SIZE comes from file.length(), which is 0 for a
                    // missing file.
                    put(MediaStore.MediaColumns.DATA, file.path)
                    put(MediaStore.MediaColumns.SIZE, file.length())
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.DATE_TAKEN, now)
                }
                put(MediaStore.Images.Media.MIME_TYPE, mimeType)
                // Images are always registered with orientation 0.
                put(MediaStore.Images.Media.ORIENTATION, 0)
                if (file != null) {
                    put(MediaStore.MediaColumns.DATA, file.path)
                    put(MediaStore.MediaColumns.SIZE, file.length())
                }
            }

            // Probing needs both a video type and a path. A video given only a File gets no
            // duration or resolution.
            if (mimeType.startsWith("video") && filePath != null) {
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(filePath)

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        if (duration != null) {
                            MyLog.dd("duration[$duration]")
                            // The duration is stored only when it parses as a positive Int, and
                            // the string itself is put. For example, "12345" is stored, while "0"
                            // or "abc" is skipped.
                            duration.toIntOrNull()?.let {
                                if (it > 0) {
                                    put(MediaStore.Video.VideoColumns.DURATION, duration)
                                }
                            }
                        }
                    }

                    val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                    if (width != null && height != null) {
                        MyLog.dd("resolution[${width}x$height]")
                        // Stored as WIDTHxHEIGHT, for example "1920x1080". It is skipped if either
                        // value is missing.
                        put(MediaStore.Video.VideoColumns.RESOLUTION, "${width}x$height")
                    }
                } catch (e: RuntimeException) {
                    // A failure in setDataSource or extraction is logged, and the values put
                    // before it stay in place.
                    MyLog.ee(e)
                } finally {
                    // Runs on every path, so the retriever is released even after a failure.
                    retriever.release()
                }
            }
        }
}
