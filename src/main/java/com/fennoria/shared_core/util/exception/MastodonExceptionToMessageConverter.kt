/*
 * Turns a Mastodon API exception into an ExceptionToMessageConverter.Result that a caller can show
 * to the user. convert chooses between a detailed text, built by the companion helper, and a
 * generic fallback, and every path ends in ResultMode.Dialog.
 */
package com.fennoria.shared_core.util.exception

import android.content.Context
import android.text.SpannableStringBuilder
import android.util.Log
import com.fennoria.shared_core.R
import com.fennoria.shared_core.util.appendWith
import jp.quasatro.util.MyLog
import mastodon4j.api.exception.MastodonException

class MastodonExceptionToMessageConverter {

    companion object {
        /**
         * Joins message0 with the response body and the status fields, then a separator and the
         * full stack trace. The !! on responseBody requires a non-null body, or this call throws.
         */
        fun makeMastodonExceptionReadableText(message0: String, ex: MastodonException): CharSequence {
            val sb = SpannableStringBuilder()
            sb.append(message0)
            sb.append("\n\n" + ex.responseBody!!
                    + "\ncode=" + ex.code
                    + ", url=" + ex.requestUrl
                    + ", protocol=" + ex.protocol
                    + ", message=" + ex.statusMessage)
            sb.append("\n---\n")
            // relativeSize(0.8f) applies only to the appended stack trace, so the trace is scaled
            // against the summary lines above it.
            sb.appendWith(Log.getStackTraceString(ex)).relativeSize(0.8f)
            return sb
        }
    }

    /**
     * The detailed text is used only when both arguments are non-null and the exception is an
     * error response. Every other case falls through to the generic message below.
     */
    fun convert(context: Context?, e: MastodonException?): ExceptionToMessageConverter.Result {
        if (e != null && context != null) {
            MyLog.ww(MyLog.callerMethodName, e)
            if (e.isErrorResponse) {
                return ExceptionToMessageConverter.Result(
                        makeMastodonExceptionReadableText(
                            context.getString(R.string.common_failed_message),
                            e
                        ),
                    ExceptionToMessageConverter.ResultMode.Dialog
                )
            }
        }
        // With a null context the text is the literal "Failed...". For example, a null context and
        // e.message "timeout" give "Failed...\n---\ntimeout".
        var message = context?.getString(R.string.common_failed_message) ?: "Failed..."
        val detailMessage = e?.message
        if (detailMessage != null) {
            message += "\n---\n$detailMessage"
        }
        return ExceptionToMessageConverter.Result(
                message,
            ExceptionToMessageConverter.ResultMode.Dialog
        )
    }
}
