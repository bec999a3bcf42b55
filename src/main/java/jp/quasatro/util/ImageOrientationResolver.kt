/*
 * Works out how many degrees an image should be rotated, trying Exif data from a file path first
 * and a content resolver query on the Uri as fallback. getOrientation sets the order:
 * getExifOrientationFromFile returns null whenever Exif gives no answer, which hands control to
 * getOrientationByQuery; that method runs the query built by doQuery and closes the cursor.
 * Failures along the way end in 0 rather than an exception.
 */
package jp.quasatro.util

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface

class ImageOrientationResolver {

    /**
     * Shared by every method for its log output; the class holds no other state.
     */
    private val logger = MyLogger("")

    /**
     * 回転角を取得する。
     *
     * * ExifInterface の Orientation
     * * content:-query -> Media.ORIENTATION
     *
     * @param uri ImageView.setImageUri() にわたすものと同じ Uri
     * @param context コンテキスト
     * @param filePath 指定された場合は ExifInterface.Orientation による判定をまず行う
     * @return 回転角
     */
    fun getOrientation(uri: Uri, context: Context?, filePath: String?): Int {

        logger.dd("start, uri[$uri], context[${if (context == null) "null" else "valid"}], filePath[$filePath]")

        if (filePath != null) {
            // ファイルが指定された場合は Exif の Orientation による方法を第一候補とする。
            // まず Exif の Orientation を試す

            val exifOrientation = getExifOrientationFromFile(filePath)
            // Null when the file cannot be read as Exif, has no orientation tag, or the degree
            // conversion throws. The query is then tried.
            if (exifOrientation != null) {
                // 成功
                logger.dd("result from ExifInterface: $exifOrientation")
                return exifOrientation

            } else {
                logger.ww("fallback")
                // 取得失敗は想定内なのでそのまま進める。
            }
        }


        // ↑で処理がreturnされずここまで到達したということは filePath での指定が無いか、もしくは
        // ExifInterface で取得に失敗している。
        //
        // その場合は query による方法をフォールバックとして試す。

        if (context == null) {
            // Without a context there is no resolver to query, so 0 is returned as if unrotated.
            logger.ww("cannot query (context is null)")
            return 0
        }

        // The query value is returned as stored, not passed through exifOrientationToDegree.
        val orientation = getOrientationByQuery(uri, context)
        logger.dd("result from query: $orientation")
        return orientation
    }

    private fun getExifOrientationFromFile(filePath: String): Int? {

        // 読み込みに失敗した場合は null を返し、query にフォールバックさせる
        var exifOrientation = 0
        try {
            val exif = ExifInterface(filePath)
            // A missing tag returns null so that the query is tried.
            if (!exif.hasAttribute(ExifInterface.TAG_ORIENTATION)) {
                return null
            }
            // The UNDEFINED default applies only when the tag is present but unreadable, and it
            // maps to 0 below.
            exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
        } catch (e: Exception) {
            logger.e(e)
            return null
        }


        // 安全のため try-catch で囲む。
        val orientation: Int
        try {
            orientation = exifOrientationToDegree(exifOrientation)
            logger.dd("from ExifInterface: EXIF_ORIENTATION[$exifOrientation], orientation[$orientation]")
            return orientation
        } catch (e: Exception) {
            logger.e(e)
            return null
        }

    }

    /**
     * The cursor returned here is closed by getOrientationByQuery, which is why Recycle is
     * suppressed; any exception while querying yields null.
     */
    @SuppressLint("InlinedApi", "Recycle")
    private fun doQuery(context: Context, uri: Uri): Cursor? {
        val contentResolver = context.contentResolver

        try {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                // DocumentProvider
                logger.dd("Query via documentId [$uri]")

                val documentId = DocumentsContract.getDocumentId(uri)
                logger.dd(" documentId: [$documentId]")

                // ":" で分割し、末尾の空要素を除いた 2 番目の要素を id とする
                // "a:bcd" => "bcd"
                val segments = documentId.split(":".toRegex()).dropLastWhile { it.isEmpty() }
                // Example: documentId "image:42" gives segments ["image", "42"] and id "42"; an id
                // without ":" has no second element, and the resulting exception is caught below,
                // giving null.
                val id = segments.toTypedArray()[1]

                val columns = arrayOf(MediaStore.Images.Media.ORIENTATION)
                val selection = MediaStore.Images.Media._ID + " = ?"
                val selectionArgs = arrayOf(id)

                // The id is matched against _ID in the external images table, and only the
                // ORIENTATION column is requested.
                return contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, selection, selectionArgs, null)

            } else {
                // query directly
                logger.dd("Simple query [$uri]")

                val columns = arrayOf(MediaStore.Images.ImageColumns.ORIENTATION)
                // Other Uris are queried as given, again with a single column, so index 0 is valid
                // in getOrientationByQuery.
                return contentResolver.query(uri, columns, null, null, null)
            }
        } catch (e: SQLiteException) {
            logger.e(e)
        } catch (e: Exception) {
            logger.e(e)
        }

        return null
    }

    private fun getOrientationByQuery(uri: Uri, context: Context): Int {
        logger.dd("start")

        var cursor: Cursor? = null
        try {
            cursor = doQuery(context, uri)
            if (cursor == null) {
                logger.ww("cannot query (cursor is null)")
                return 0
            }

            if (!cursor.moveToFirst()) {
                logger.ww("cannot query")
                return 0
            }

            // Column 0 is ORIENTATION because doQuery requests only that column; only the first
            // row is read.
            val orientation = cursor.getInt(0)
            logger.dd("result: $orientation")
            return orientation

        } catch (e: IllegalStateException) {
            logger.e(e)
        } catch (e: IllegalArgumentException) {
            logger.e(e)
        } finally {
            // Runs on every return path, including the early ones, so the cursor from doQuery
            // never outlives this call.
            cursor?.close()
        }

        return 0
    }


    /**
     * EXIFの角度情報を回転角に変換する。
     *
     * @param exifOrientation Exif情報から取得した情報
     * @return 変換後の角度情報
     */
    private fun exifOrientationToDegree(exifOrientation: Int): Int {
        // Example: ORIENTATION_ROTATE_90 gives 90; normal, undefined and the flipped or transposed
        // Exif values all give 0.
        return when (exifOrientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }
}
