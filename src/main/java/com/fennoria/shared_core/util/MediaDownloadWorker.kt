/*
 * Saves one image or video in two steps: the companion's start functions take a name, extension
 * and MIME type from the URL and enqueue a one-time WorkManager request carrying them as input
 * data. doWork later reads the same keys back, saves through MediaDownloadDelegate on the worker's
 * background thread, and posts the returned message as a toast. The KEY_ constants are the only
 * link between the two sides, so both must use the same names.
 */
package com.fennoria.shared_core.util

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.fennoria.shared_api.RenderVideoEntity
import jp.quasatro.util.IOUtil
import jp.quasatro.util.MyLogger

/**
 * Saves one image or video in the background (WorkManager) through MediaDownloadDelegate, and
 * shows its result message as a toast.
 */
class MediaDownloadWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val logger = MyLogger("MediaDownloadWorker")
        // Missing input fails the work outright; enqueue always puts all four keys.
        val url = inputData.getString(KEY_URL) ?: return Result.failure()
        val mimeType = inputData.getString(KEY_MIME_TYPE) ?: return Result.failure()
        val displayName = inputData.getString(KEY_DISPLAY_NAME) ?: return Result.failure()
        val ext = inputData.getString(KEY_EXT) ?: return Result.failure()
        logger.dd("start[$url]")

        val message = MediaDownloadDelegate(applicationContext, logger).downloadAndSaveTo(
            url,
            mimeType,
            displayName,
            ext,
            object : IOUtil.OnDownloadCallback {
                // Progress is ignored: only the final message is shown.
                override fun onDownloaded(current: Long, total: Long) {}
            }
        )
        // doWork runs off the main thread and a Toast needs a looper, so it is posted to the main
        // one. The result is success whatever the message says, so WorkManager never retries a
        // failed save.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
        }
        return Result.success()
    }

    companion object {
        private const val KEY_URL = "url"
        private const val KEY_MIME_TYPE = "mimeType"
        private const val KEY_DISPLAY_NAME = "displayName"
        private const val KEY_EXT = "ext"

        fun startImageDownload(context: Context, logger: MyLogger, url: String) {
            val (name, ext) = splitFileName(url, "jpg")
            // The match ignores case, and any other extension, the default jpg included, maps to
            // image/jpeg; for example .../photo.PNG gives the name photo, ext PNG and image/png.
            val mimeType = when (ext.lowercase()) {
                "png" -> "image/png"
                "gif" -> "image/gif"
                "webp" -> "image/webp"
                else -> "image/jpeg"
            }
            enqueue(context, logger, url, mimeType, name, ext)
        }

        /**
         * Saves the variant of the highest bit rate; a video without variants saves nothing.
         */
        fun startVideoDownload(activity: Activity, logger: MyLogger, video: RenderVideoEntity) {
            // A video whose maxBitrateVariant is null is logged and nothing is queued.
            val variant = video.maxBitrateVariant ?: run {
                logger.ee("no video variant[${video.expandedURL}]")
                return
            }
            val (name, ext) = splitFileName(variant.url, "mp4")
            // The MIME type is the variant's own contentType, not one derived from the extension.
            enqueue(activity, logger, variant.url, variant.contentType, name, ext)
        }

        private fun enqueue(context: Context, logger: MyLogger, url: String, mimeType: String, displayName: String, ext: String) {
            logger.dd("enqueue[$url] as [$displayName.$ext]")
            val request = OneTimeWorkRequest.Builder(MediaDownloadWorker::class.java)
                .setInputData(
                    Data.Builder()
                        .putString(KEY_URL, url)
                        .putString(KEY_MIME_TYPE, mimeType)
                        .putString(KEY_DISPLAY_NAME, displayName)
                        .putString(KEY_EXT, ext)
                        .build()
                )
                .build()
            // WorkManager is taken from the application context whichever context the caller
            // passed.
            WorkManager.getInstance(context.applicationContext).enqueue(request)
        }

        /**
         * The last path segment split at its last dot; the "format" query parameter (as in
         * Twitter's image URLs) or defaultExt gives the extension when the name has none.
         */
        private fun splitFileName(url: String, defaultExt: String): Pair<String, String> {
            val uri = Uri.parse(url)
            // A URL with no path segment gets a name built from the current time.
            val segment = uri.lastPathSegment ?: "media_${System.currentTimeMillis()}"
            val dot = segment.lastIndexOf('.')
            return if (dot > 0) {
                Pair(segment.substring(0, dot), segment.substring(dot + 1))
            } else {
                Pair(segment, uri.getQueryParameter("format") ?: defaultExt)
            }
        }
    }
}
