/*
 * Packs selected log and output files into a zip and hands it to a mail app through a share
 * chooser, or opens the store page, both behind a confirmation dialog. sendDebugLog is the entry
 * point. Its neutral button calls doSendDebugLogMail, which first builds the zip with
 * collectDebugFilesToZipFile and then attaches it by a file-provider URI. Its positive button
 * calls startStoreActivity. Failures are logged and swallowed, so callers never see an error.
 */
package com.fennoria.main_usecase_impl

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.fennoria.auth_api.di.asAuthInstanceProvider
import com.fennoria.shared_core.util.SharedUtil
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.IOUtil
import jp.quasatro.util.MyLog
import jp.quasatro.util.StorageUtil
import jp.quasatro.util.TkUtil

object DebugUtil {

    /**
     * Rewrites attach.zip in the app files directory from scratch, since append is false. It adds
     * only those of the four listed files that exist, each under its bare name, and returns null
     * only when the directory cannot be resolved.
     */
    private fun collectDebugFilesToZipFile(context: Context): String? {
        // attach.zipに対象ファイルを格納する
        val directory = StorageUtil.getInternalStorageAppFilesDirectoryAsFile(context)
        if (directory == null) {
            MyLog.ee("directory is null")
            return null
        }
        val zipFilePath = directory.absolutePath + "/" + "attach.zip"

        try {
            FileOutputStream(zipFilePath, false).use { fos ->
                ZipOutputStream(fos).use { zipOut ->
                    val flavorConstants = context.asAuthInstanceProvider().flavorConstants
                    val logFilenameList = arrayOf(
                        flavorConstants.externalLogFilename,
                        flavorConstants.externalLogFilename + ".1.txt",
                        "output_v1.json",
                        "output_v2.json"
                    )
                    for (logFilename in logFilenameList) {
                        val logFile = File(directory, logFilename)
                        if (!logFile.exists()) {
                            continue
                        }
                        zipOut.putNextEntry(ZipEntry(logFilename))
                        // A read failure is logged and the entry is still closed, so the zip keeps
                        // an entry for that file that may be empty or cut short. The remaining
                        // files are still added.
                        try {
                            FileInputStream(logFile).use { inputStream ->
                                IOUtil.copyFileWithoutClose(inputStream, zipOut)
                            }
                        } catch (e: Exception) {
                            MyLog.e(e)
                        }
                        zipOut.closeEntry()
                    }
                }
            }
        } catch (e: IOException) {
            MyLog.e(e)
        }
        return zipFilePath
    }

    /**
     * The message text is the app version line, the device model, the OS release and the build
     * fingerprint, then a blank line, then body. If no zip path comes back, the method returns
     * without showing anything.
     */
    internal fun doSendDebugLogMail(context: Context, body: String, title: String) {
        try {
            var fullMessage = ""
            fullMessage += TkUtil.getAppVersionString(context, R.string.main_message) + "\n"
            fullMessage += "MODEL: " + Build.MODEL + "\n"
            fullMessage += "OS: " + Build.VERSION.RELEASE + "\n"
            fullMessage += "FINGERPRINT: " + Build.FINGERPRINT + "\n"
            fullMessage += "\n"
            fullMessage += body + "\n"

            // ログファイルを zip に入れる
            val attachFilePath = collectDebugFilesToZipFile(context) ?: return

            val intent = Intent(Intent.ACTION_SEND)
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("debuglog@developer.example"))
            intent.putExtra(Intent.EXTRA_SUBJECT, "[FennoRia] Debug Logs : $title")
            intent.putExtra(Intent.EXTRA_TEXT, "FennoRia, debug log files.\n$fullMessage")

            // The attachment is sent as a content URI, and FLAG_GRANT_READ_URI_PERMISSION lets the
            // receiving app read it without access to this app's private files.
            val uri = SharedUtil.getUriForFileProvider(context, attachFilePath)
            MyLog.dd("uri[$uri]")
            intent.putExtra(Intent.EXTRA_STREAM, uri)

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.type = "text/plain"
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // create intent chooser
            val title2 = "Choose Gmail"
            val chooser = Intent.createChooser(intent, title2)
            context.startActivity(chooser)
        } catch (e: Exception) {
            MyLog.e(e)
        }
    }

    internal fun startStoreActivity(context: Context) {
        try {
            val storeUrlHead = context.asAuthInstanceProvider().flavorConstants.storeUrlHead
            // The store URI is storeUrlHead with the package name appended. If no activity can
            // handle it, the exception is caught and logged.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(storeUrlHead + context.packageName)))
        } catch (e: Exception) {
            MyLog.e(e)
        }
    }

    /**
     * title and message are not shown in the dialog, which uses fixed string resources. They
     * become the mail subject suffix and body only if the neutral button is chosen, and cancel
     * just dismisses the dialog.
     */
    fun sendDebugLog(context: Context, title: String, message: String) {
        val dialogBuilder = MyAlertDialog.Builder(context)
        dialogBuilder.setTitle(R.string.debug_mode_send_debug_log_confirm_title)
        dialogBuilder.setMessage(R.string.debug_mode_send_debug_log_confirm_message)
        dialogBuilder.setPositiveButton(R.string.debug_mode_check_update) { _, _ ->
            startStoreActivity(context)
        }
        dialogBuilder.setNeutralButton(R.string.debug_mode_send_debug_log_short) { _, _ ->
            doSendDebugLogMail(context, message, title)
        }
        dialogBuilder.setNegativeButton(R.string.common_cancel, null)
        dialogBuilder.show()
    }
}
