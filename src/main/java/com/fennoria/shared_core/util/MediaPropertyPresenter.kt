package com.fennoria.shared_core.util

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.text.format.Formatter
import android.widget.Toast
import com.fennoria.shared_core.R
import com.fennoria.shared_core.asMainOkHttpClientProvider
import java.io.File
import java.io.InputStream
import java.net.URI
import java.util.Date
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog
import jp.quasatro.util.OkHttp3Util
import jp.quasatro.util.StringUtil

object MediaPropertyPresenter {
    private fun appendTextIfNonNull(
        sb: StringBuilder,
        name: String,
        data: Any?,
        context: Context
    ) {
        // A null value adds no line, so unknown fields vanish from the dialog. A Date is formatted
        // with TPDateTimeUtil.formatDateText; anything else uses toString, so width 640 gives
        // "width: 640\n".
        data?.let {
            if (it is Date) {
                sb.append("$name: ${TPDateTimeUtil.formatDateText(context, it)}\n")
            } else {
                sb.append(name + ": " + data + "\n")
            }
        }
    }

    private fun isHttpOrHttps(contentUrl: String): Boolean {
        // The prefix test is case-sensitive, so "HTTPS:" is not treated as a web URL.
        return contentUrl.startsWith("http:") || contentUrl.startsWith("https:")
    }

    private fun loadSizeFromBitmapInfo(result: GalleryUtil.ContentInfo, inputStream: InputStream) {
        // 取得できなかった情報について取得する
        if (result.width == null || result.height == null) {
            val options = BitmapFactory.Options()
            // This must be the first read of the stream, because decoding consumes it; the decoded
            // bitmap is discarded and only the option out-fields are kept.
            BitmapFactory.decodeStream(inputStream, null, options)

            result.mimeType = options.outMimeType
            result.width = options.outWidth
            result.height = options.outHeight
        }
    }

    private fun showImagePropertyIn(
        context: Context,
        contentUrl: String,
        inputStream: InputStream,
        result: GalleryUtil.ContentInfo
    ) {
        loadSizeFromBitmapInfo(result, inputStream)

        val builder = MyAlertDialog.Builder(context)

        // title
        val title = result.displayName ?: Uri.parse(contentUrl).lastPathSegment ?: ""
        builder.setTitle(title)

        // message
        val sb = StringBuilder()
        // Only web URLs are echoed at the top of the message, followed by a blank line.
        if (isHttpOrHttps(contentUrl)) {
            sb.append("$contentUrl\n\n")
        }


        appendTextIfNonNull(sb, "title", result.title, context)
        appendTextIfNonNull(sb, "MIME/type", result.mimeType, context)
        appendTextIfNonNull(sb, "width", result.width, context)
        appendTextIfNonNull(sb, "height", result.height, context)

        result.size?.let {
            // The byte count becomes a human-readable string before being listed.
            appendTextIfNonNull(sb, "size", Formatter.formatFileSize(context, it), context)
        }
        appendTextIfNonNull(sb, "date modified", result.dateModified, context)
        appendTextIfNonNull(sb, "date added", result.dateAdded, context)
        appendTextIfNonNull(sb, "date taken", result.dateTaken, context)

        builder.setMessage(sb)
        builder.setPositiveButton(R.string.common_ok, null)
        builder.show()
    }

    // 画像（静止画）の情報を表示する
    fun showImageProperty(context:Context, contentUrl: String?) {
        if (contentUrl == null) {
            return
        }
        MyLog.dd("URL[$contentUrl]")


        val okHttpClient =
            context.asMainOkHttpClientProvider().provideOkHttpClient
        try {
            // The prefix picks the source: a local file, a web response, or anything else through
            // the content resolver.
            if (contentUrl.startsWith("file:///")) {
                val file = File(URI(contentUrl))
                file.inputStream().use { inputStream ->
                    val result = GalleryUtil.ContentInfo()
                    // For local files only the size is known up front; title and dates stay null,
                    // so those lines are left out.
                    result.size = file.length()

                    showImagePropertyIn(context, contentUrl, inputStream, result)
                }
            } else if (isHttpOrHttps(contentUrl)) {
                // okhttp3
                val response = OkHttp3Util.getUrlResponseWithRedirect(okHttpClient, contentUrl)
                if (response != null) {
                    response.use {
                        // A missing content-length header yields 0, so the dialog then lists a
                        // zero size.
                        val size = response.header("content-length")?.toLong() ?: 0L

                        // The stream is read inside use, so the response is closed only after the
                        // message has been built.
                        val inputStream = it.body!!.byteStream()
                        val result = GalleryUtil.ContentInfo()
                        result.size = size

                        showImagePropertyIn(context, contentUrl, inputStream, result)
                    }
                } else {
                    MyLog.ee("response is null")
                }
            } else {
                val contentResolver = context.contentResolver
                val contentUri = Uri.parse(contentUrl)
                // The content query supplies names and dates; the stream opened next serves only
                // to fill in missing dimensions.
                val result = GalleryUtil.queryContentInfo(contentResolver, contentUri)

                // InputStream でサイズなどを取得する
                contentResolver.openInputStream(contentUri)!!.use { inputStream ->
                    showImagePropertyIn(context, contentUrl, inputStream, result)
                }
            }
        } catch (e: Throwable) {
            // Any failure, including while opening a stream or decoding, ends here and shows the
            // exception message briefly.
            Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
            MyLog.e(e)
        }
    }

    // 動画の情報を表示する
    fun showMovieProperty(context: Context, contentUrl: String?) {
        val builder = MyAlertDialog.Builder(context)

        if (contentUrl == null) {
            return
        }
        MyLog.dd("URL[$contentUrl]")

        val retriever = MediaMetadataRetriever()
        val fileEx: File? = try {
            if (contentUrl.startsWith("file:///")) {
                val file = File(URI(contentUrl))
                retriever.setDataSource(file.absolutePath)
                file
            } else {
                // Non-file URLs go to the retriever unchanged, with no request headers.
                retriever.setDataSource(contentUrl, emptyMap())
                null
            }
        } catch (e: RuntimeException) {
            MyLog.ee(e)
            Toast.makeText(context, "Cannot get data from $contentUrl", Toast.LENGTH_LONG).show()
            retriever.release()
            return
        }

        // set title
        val title = if (fileEx != null) {
            "" + fileEx.name
        } else {
            contentUrl
        }
        builder.setTitle(title)

        // setup message
        // size
        var msg = ""
        // Size is shown only for local files, read from the file length.
        msg += if (fileEx != null) {
            "size: " + Formatter.formatFileSize(context, fileEx.length()) + "\n"
        } else {
            ""
        }
        // extractMetadata gives null for an absent key, and string concatenation then shows the
        // text "null" on these lines.
        msg += "MIME/type: " + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE) + "\n"
        msg += "bitrate: " + StringUtil.formatBitrate(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)) + "\n"
        msg += "width: " + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) + "\n"
        msg += "height: " + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) + "\n"
        msg += "duration: " + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) + " ms\n"

        // The date line is optional; if formatting throws, the error is logged and the line is
        // left out.
        val strDate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE)
        if (strDate != null) {
            MyLog.dd("date:$strDate")
            try {
                msg += "date: " + TPDateTimeUtil.formatMoviePropertyDate(strDate) + "\n"
            } catch (e: Exception) {
                MyLog.e(e)
            }
        }
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)?.let {
            msg += "title: $it\n"
        }

        msg += "audio: " + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) + "\n"
        msg += "video: " + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) + "\n"
        msg += "tracks: " + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS) + "\n"
        // Released after the last extraction and before the dialog is shown, so no metadata is
        // read after this point.
        retriever.release()

        builder.setMessage(msg)
        builder.setPositiveButton(R.string.common_ok, null)
        builder.show()
    }
}
