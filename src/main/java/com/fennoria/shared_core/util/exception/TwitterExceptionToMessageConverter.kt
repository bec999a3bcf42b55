/*
 * Maps a Twitter API exception to a user-facing Result, choosing both the text and how it is shown
 * (dialog, dialog with re-authorization, toast or snackbar). convert tests the exception against
 * an ordered chain of conditions, and the first match decides the result. Exceptions that match
 * none of them, or calls with a null context, get a generic dialog. The companion helper builds
 * the detailed dialog text from the error message plus the stack trace.
 */
package com.fennoria.shared_core.util.exception

import android.content.Context
import android.text.SpannableStringBuilder
import android.util.Log
import com.fennoria.shared_core.R
import com.fennoria.shared_core.util.appendWith
import jp.quasatro.util.MyLog
import twitter4j.TwitterException
import twitter4j.isAPIRestrictedByRemoteConfig
import twitter4j.isAuthenticationIssue

class TwitterExceptionToMessageConverter {
    /**
     * The order of the branches matters: an exception that is both an authentication issue and
     * rate-limited gets the re-authorization dialog, because that test runs first.
     */
    fun convert(context: Context?, e: TwitterException?): ExceptionToMessageConverter.Result {
        if (e != null && context != null) {
            MyLog.ww(MyLog.callerMethodName, e)
            if (e.isAuthenticationIssue) {
                val sb = SpannableStringBuilder()
                sb.append(context.getString(R.string.could_not_authenticate_you_re_authorize_confirm_message))
                sb.append("\n")
                // The bracketed server error is added only when one exists, and the exception's
                // string form follows at 0.8 relative size.
                if (e.errorMessage != null) {
                    sb.append("\n[" + e.errorMessage + "]")
                }
                sb.appendWith("\n---\n$e").relativeSize(0.8f)
                return ExceptionToMessageConverter.Result(
                    sb,
                    ExceptionToMessageConverter.ResultMode.DialogWithReauth
                )
            } else if (e.exceededRateLimitation()) {
                var minutes = 60 // rateLimitStatus が取得できなかった場合、60 minutes とします
                var seconds = 0
                val rateLimitStatus = e.getRateLimitStatus()
                if (rateLimitStatus != null) {
                    val secondsUntilReset = rateLimitStatus.secondsUntilReset
                    MyLog.d("showCommonTwitterErrorMessageToast, reset until[$secondsUntilReset]")
                    // Integer division splits the reset delay, so 125 seconds gives minutes=2 and
                    // seconds=5. A negative delay such as -30 gives minutes=0 and seconds=-30,
                    // because Kotlin's remainder takes the sign of the dividend.
                    minutes = secondsUntilReset / 60
                    seconds = secondsUntilReset % 60
                }
                val message = context.getString(R.string.twitter_error_api_rate_limitation_with_reset_minutes, minutes, seconds)
                // A negative secondsUntilReset means the reset time already lies in the past from
                // the device's view, so a hint about the phone clock is appended to the toast.
                return ExceptionToMessageConverter.Result(
                        if (rateLimitStatus != null && rateLimitStatus.secondsUntilReset < 0) {
                        "$message\nEnsure that the date and time set of your phone are correct."
                    } else {
                        message
                    },
                    ExceptionToMessageConverter.ResultMode.Toast
                )
            } else if (e.isAPIRestrictedByRemoteConfig) {
                // This branch alone returns a SnackbarResult, which carries a short text and a
                // full text instead of a ResultMode.
                return ExceptionToMessageConverter.SnackbarResult(
                    context.getString(R.string.twitter_error_api_restricted_by_remote_control_of_fennoria),
                    context.getString(R.string.twitter_error_api_restricted_by_remote_control_of_fennoria_full)
                )
            } else if (e.isCausedByNetworkIssue) {
                return ExceptionToMessageConverter.Result(
                        context.getString(R.string.twitter_error_network_issue),
                    ExceptionToMessageConverter.ResultMode.Toast
                )
            } else if (e.resourceNotFound()) {
                return ExceptionToMessageConverter.Result(
                        context.getString(R.string.twitter_error_resource_not_found),
                    ExceptionToMessageConverter.ResultMode.Toast
                )
            } else if (e.isErrorMessageAvailable) {
                // A DM-permission error gets its own re-authorization mode. Any other available
                // error message falls back to the detailed dialog.
                return treatDirectMessageNotAllowedMessage(e)
                        ?: ExceptionToMessageConverter.Result(
                            makeTwitterExceptionReadableText(
                                context.getString(R.string.common_failed_message),
                                e
                            ),
                        ExceptionToMessageConverter.ResultMode.Dialog
                    )
            }
        }
        // Reached when context or e is null, or when no branch above matched. The detail line is
        // added only if the exception has a message.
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

    /**
     * Returns null unless errorMessage contains the fixed DM-access sentence, which lets the
     * caller fall back with the elvis operator. On a match, the raw errorMessage becomes the
     * dialog text.
     */
    private fun treatDirectMessageNotAllowedMessage(e: TwitterException): ExceptionToMessageConverter.Result? {
        if (e.errorMessage.contains("This application is not allowed to access or delete your direct messages.")) {
            return ExceptionToMessageConverter.Result(
                    e.errorMessage,
                ExceptionToMessageConverter.ResultMode.DialogWithDMReauth
            )
        }
        return null
    }

    companion object {
        fun makeTwitterExceptionReadableText(message0: String, twitterException: TwitterException): CharSequence {
            val sb = SpannableStringBuilder()
            sb.append(message0)
            // A null errorMessage is rendered by the string template as "[null]".
            sb.append("\n[${twitterException.errorMessage}]")
            sb.append("\n---\n")
            sb.appendWith(Log.getStackTraceString(twitterException)).relativeSize(0.8f)
            return sb
        }
    }
}
