/*
 * Exports the app's default shared-preferences XML, either to a document the user creates through
 * the Storage Access Framework or to a fixed file in the app's cache directory. export() proposes
 * a dated, device-specific filename and opens the create-document picker through the fragment's
 * launcher. onActivityResult then opens the chosen Uri, streams the preferences file into it and
 * reports the outcome by toast. The companion functions do the raw byte copy and need no fragment.
 */
package com.fennoria.config_impl.usecase

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.config_impl.R
import com.fennoria.config_impl.ui.BackupSettingsFragment
import com.fennoria.config_impl.ui.ConfigActivity
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.OutputStream
import java.util.Date
import java.util.Locale
import jp.quasatro.util.IOUtil
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.StorageUtil
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ExportPreferencesUseCase(private val mFragment: BackupSettingsFragment) : KoinComponent {

    /**
     * Read once, at construction, so the fragment must already be attached to a ConfigActivity
     * when this use case is created; otherwise the cast fails.
     */
    val logger: MyLogger = (mFragment.activity as ConfigActivity).logger

    private val flavorConstants: FlavorConstants by inject()

    /**
     * Date's year counts from 1900 and its month from zero, hence the offsets: a zero-based month
     * of 0 is written as "01". Locale.US keeps the digits ASCII whatever the device locale is.
     */
    private fun makeFilename(): String {
        // エクスポートファイル名の決定
        val now = Date()

        // ファイル名の生成  export_AppName_yyyyMMdd_Build.MODEL.xml
        val filename = String.format(
            Locale.US, "%4d%02d%02d",
            now.year + 1900,
            now.month + 1,
            now.date
        )
        return "export_" + flavorConstants.appNameForExportFile + "_" + filename + "_" + Build.MODEL + ".xml"
    }

    fun export() {
        // SAFでファイル選択させる
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            .apply {
                type = "text/xml"
                addCategory(Intent.CATEGORY_OPENABLE)
            }
        val filename = makeFilename()
        logger.dd("filename[$filename]")

        intent.putExtra(Intent.EXTRA_TITLE, filename)
        // This only opens the picker and writes nothing; onActivityResult does the writing once it
        // is given the chosen Uri.
        mFragment.createDocumentLauncher.launch(intent)
    }

    fun onActivityResult(uri: Uri?) {
        // ファイル選択結果の処理
        logger.ii("start[$uri]")


        // A detached fragment, a null Uri (picker cancelled) or a provider that yields no stream
        // each end the call silently, with no toast.
        val context = mFragment.activity ?: return
        val uri1 = uri ?: return
        try {
            val outputStream = context.contentResolver.openOutputStream(uri1) ?: return

            // use closes the stream whether the copy succeeds, returns false or throws.
            outputStream.use {
                try {
                    val result: Boolean = exportPreferencesToStream(context, it)
                    if (result) {
                        logger.ii("exported[$uri1]")
                        val toast = Toast.makeText(context, R.string.exported, Toast.LENGTH_LONG)
                        toast.show()
                    } else {
                        // failed to export.
                        val toast = Toast.makeText(context, "Failed to export...", Toast.LENGTH_LONG)
                        toast.show()
                    }
                } catch (e: IOException) {
                    val toast = Toast.makeText(
                        context,
                        "Failed to export...(" + e.message + ")",
                        Toast.LENGTH_LONG
                    )
                    toast.show()
                }
            }
        } catch (e: FileNotFoundException) {
            logger.e(e)
            Toast.makeText(context, "Failed to export...", Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        @Throws(FileNotFoundException::class)
        fun exportPreferencesToStream(context: Context, outputStream: OutputStream): Boolean {
            // 設定の書き出し
            val packageName: String = context.applicationInfo.packageName
            // The app's default SharedPreferences file, named after its package, inside the
            // shared_prefs folder of the data directory.
            val prefsName = context.applicationInfo.dataDir + "/shared_prefs/" + packageName + "_preferences.xml"

            // 設定ファイルコピー
            try {
                @Suppress("BlockingMethodInNonBlockingContext")
                return IOUtil.copyFile(FileInputStream(File(prefsName)), outputStream)
            } catch (e: IOException) {
                MyLog.e(e)
                // A missing preferences file surfaces here as FileNotFoundException. It is logged
                // and rethrown, so onActivityResult's IOException handler shows its message.
                throw e
            }
        }

        fun exportPreferencesXmlFileToDefaultPath(context: Context): String? {
            val packageName: String = context.applicationInfo.packageName
            val prefsName = context.applicationInfo.dataDir + "/shared_prefs/" + packageName + "_preferences.xml"
            val outDir = StorageUtil.getInternalStorageAppCacheDirectoryAsFile(context)
                ?: return null

            // The name is fixed, so each call targets the same cache file. The caller gets its
            // absolute path, or null when there is no cache directory or the copy reports failure.
            val outFile = File(outDir, "export.xml")
            MyLog.ii("export to [${outFile.absolutePath}]")

            // 設定ファイルコピー
            return if (IOUtil.copyFile(File(prefsName), outFile)) {
                outFile.absolutePath
            } else {
                null
            }
        }
    }
}
