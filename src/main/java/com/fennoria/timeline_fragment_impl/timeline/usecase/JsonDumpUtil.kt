/*
 * Writes a JSON string to the app's internal files directory, pretty-printed with two-space
 * indentation. It then either calls the activity's sendDebugLog or opens the written file in a
 * viewer through an ACTION_VIEW intent. Null input only logs a warning and shows a toast. Other
 * failures are logged, and only a missing viewer activity is also shown to the user.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import jp.quasatro.util.IOUtil
import org.json.JSONObject

object JsonDumpUtil {

    fun doDump(
        dataJson: String?,
        context: Context,
        f: PagerFragmentImpl,
        targetId: Long,
        sendByMail: Boolean,
        mMailMessage: String,
        filename: String
    ) {

        // Null input stops here with a warning and a toast that name the id, and no file is
        // written.
        if (dataJson == null) {
            val message = "json data not found[$targetId]"
            f.logger.w(message)
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            return
        }

        try {
            // Malformed or non-object text throws a JSONException here. The generic catch only
            // logs it, so nothing is written or shown.
            val jsonObject = JSONObject(dataJson)

            val filePath = IOUtil.dumpFileToInternalStorageAppFilesDirectory(
                filename = filename,
                text = jsonObject.toString(2),
                context = context
            )

            // 内部ストレージからファイルをアプリへ送信
            if (sendByMail) {
                // The safe calls skip the mail step silently when the fragment has no activity or
                // provider. The path written above is not passed to it.
                f.fennoRiaActivity?.mainUseCaseProvider?.sendDebugLog(context, "json dump", mMailMessage)
            } else {
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                // A null filePath throws here and only gets logged. The read-grant flag below lets
                // the viewer app open this content URI.
                val url = SharedUtil.getUriForFileProvider(context, filePath!!)
                f.logger.dd("url[$url]")
                intent.setDataAndType(url, "text/plain")
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                f.startActivity(intent)
            }
        } catch (e: ActivityNotFoundException) {
            // startActivity raises this when no app can view text/plain, so the user sees the
            // reason.
            f.logger.e(e)
            Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            f.logger.e(e)
        }
    }
}
