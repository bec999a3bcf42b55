package com.fennoria.config_impl.usecase

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.fennoria.config_impl.R
import com.fennoria.config_impl.ui.BackupSettingsFragment
import com.fennoria.shared_core.util.SharedUtil
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.IOUtil
import jp.quasatro.util.MyLog

/**
 * Imports a file made by ExportPreferencesUseCase: it replaces the app's default shared
 * preferences XML, and the app restarts to read it.
 */
class ImportPreferencesUseCase(private val mFragment: BackupSettingsFragment) {

    fun import() {
        // SAFでファイル選択させる
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            type = "*/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        mFragment.openDocumentLauncher.launch(intent)
    }

    /**
     * Asks first: the current settings are all replaced.
     */
    fun importFrom(uri: Uri) {
        val context = mFragment.activity ?: return
        MyLog.ii("import from [$uri]")
        MyAlertDialog.Builder(context).run {
            setTitle(R.string.config_prefs_import)
            setMessage(R.string.config_prefs_import_confirm_message)
            setPositiveButton(R.string.common_ok) { _, _ ->
                val result = try {
                    context.contentResolver.openInputStream(uri)?.let { importPreferencesFrom(context, it) } ?: false
                } catch (e: IOException) {
                    MyLog.e(e)
                    false
                }
                if (result) {
                    Toast.makeText(context, "Imported.", Toast.LENGTH_LONG).show()
                    // 再起動して読み込み直す
                    SharedUtil.doRestartAfter1Second(context)
                } else {
                    Toast.makeText(context, "Failed to import...", Toast.LENGTH_LONG).show()
                }
            }
            setNegativeButton(R.string.common_cancel, null)
            show()
        }
    }

    companion object {
        /**
         * Copies the stream over <dataDir>/shared_prefs/<package>_preferences.xml (the stream is
         * closed), and has the preferences read the file again.
         */
        fun importPreferencesFrom(context: Context, inputStream: InputStream): Boolean {
            val prefsName = context.packageName + "_preferences"
            val prefsFile = File(context.applicationInfo.dataDir + "/shared_prefs/" + prefsName + ".xml")
            prefsFile.parentFile?.mkdirs()
            val outputStream = try { FileOutputStream(prefsFile) } catch (e: IOException) { IOUtil.safeClose(inputStream); throw e }
            if (!IOUtil.copyFile(inputStream, outputStream)) return false
            MyLog.ii("imported to [${prefsFile.absolutePath}]")
            // a changed file is read again by the multi-process lookup
            @Suppress("DEPRECATION")
            context.getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS)
            return true
        }
    }
}
