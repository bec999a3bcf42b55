/*
 * Feeds hand-built twitter4j and mastodon4j exceptions to the two message converters and checks
 * the message and display mode each one produces. Twitter errors are real TwitterException objects
 * built over a fake HttpResponse, so the converter sees the status code, the parsed error code and
 * the rate-limit headers as the library would deliver them. The tests also cover the order in
 * which the Twitter converter tries its cases, and the fallback texts used when there is no
 * context.
 */
package com.fennoria.shared_core.util.exception

import android.content.Context
import com.fennoria.shared_core.R
import com.fennoria.shared_core.util.exception.ExceptionToMessageConverter.ResultMode
import java.io.IOException
import mastodon4j.api.exception.MastodonException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import twitter4j.HttpResponse
import twitter4j.TwitterException
import twitter4j.conf.ConfigurationBuilder

@RunWith(RobolectricTestRunner::class)
class ExceptionToMessageTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val converter = TwitterExceptionToMessageConverter()

    /** An error answer of the Twitter API, as twitter4j's HTTP client hands it over. */
    private class Answer(code: Int, body: String, private val headers: Map<String, String>) :
        HttpResponse(ConfigurationBuilder().build().httpClientConfiguration) {
        // Status and body are set in init because they are fields of the base class, not
        // constructor parameters.
        init {
            statusCode = code
            responseAsString = body
        }

        // Header lookups are served from the map, which is where TwitterException finds the
        // X-Rate-Limit values.
        override fun getResponseHeader(name: String) = headers[name]
        override fun getResponseHeaderFields() = headers.mapValues { listOf(it.value) }
        // Nothing was opened, so there is nothing to close.
        override fun disconnect() {}
    }

    private fun twitterError(status: Int, code: Int?, message: String, headers: Map<String, String> = emptyMap()): TwitterException {
        // A null code gives the single error-object form, which carries no error code; otherwise
        // the errors-array form is used, from which TwitterException takes the code. For example,
        // twitterError(404, 34, ...) yields an errors array with code 34 under HTTP status 404.
        val body = if (code == null) """{"error":"$message"}""" else """{"errors":[{"message":"$message","code":$code}]}"""
        return TwitterException(body, Answer(status, body, headers))
    }

    /**
     * Reports the limit as used up, with the reset given in epoch seconds; a negative offset puts
     * the reset in the past.
     */
    private fun rateLimitHeaders(secondsUntilReset: Long) = mapOf(
        "X-Rate-Limit-Limit" to "15", "X-Rate-Limit-Remaining" to "0",
        "X-Rate-Limit-Reset" to (System.currentTimeMillis() / 1000 + secondsUntilReset).toString()
    )

    @Test
    fun rateLimitNotFoundAndUnauthorizedAnswersGetTheirMessages() {
        // With the reset 126 seconds ahead, the wait should read as 2 whole minutes. Truncating
        // the current time to seconds leaves the real wait between 125 and 126 seconds, which is
        // still 2 minutes.
        val limited = converter.convert(context, twitterError(429, 88, "Rate limit exceeded", rateLimitHeaders(126)))
        assertEquals(ResultMode.Toast, limited.mode)
        assertEquals(context.getString(R.string.twitter_error_api_rate_limitation_with_reset_minutes, 2, 5), limited.message)

        val missing = converter.convert(context, twitterError(404, 34, "Sorry, that page does not exist."))
        assertEquals(ResultMode.Toast, missing.mode)
        assertEquals(context.getString(R.string.twitter_error_resource_not_found), missing.message)

        // There is no error code here, so the 401 status alone leads to the reauthorize dialog;
        // startsWith allows more text after the prompt.
        val unauthorized = converter.convert(context, twitterError(401, null, "Unauthorized"))
        assertEquals(ResultMode.DialogWithReauth, unauthorized.mode)
        assertTrue(unauthorized.message.startsWith(context.getString(R.string.could_not_authenticate_you_re_authorize_confirm_message)))
    }

    @Test
    fun twitterCasesAreTriedInOrderAndTheRestIsAPlainFailure() {
        // a credential error wins over the rate limit of the same answer
        assertEquals(ResultMode.DialogWithReauth, converter.convert(context, twitterError(429, 32, "Could not authenticate you.")).mode)
        // a reset time in the past hints at the phone's clock
        assertTrue(converter.convert(context, twitterError(429, 88, "Rate limit", rateLimitHeaders(-100))).message.endsWith("are correct."))

        // A 403 with code 453 gives a snackbar result, whose full text is read through the cast
        // below.
        val restricted = converter.convert(context, twitterError(403, 453, "You currently have access to a subset of endpoints"))
        assertTrue(restricted is ExceptionToMessageConverter.SnackbarResult)
        assertEquals(context.getString(R.string.twitter_error_api_restricted_by_remote_control_of_fennoria_full), (restricted as ExceptionToMessageConverter.SnackbarResult).fullMessage)

        // There is no HTTP answer at all, only an IOException cause, which twitter4j counts as a
        // network issue.
        val network = converter.convert(context, TwitterException("timeout", IOException("timeout")))
        assertEquals(context.getString(R.string.twitter_error_network_issue), network.message)

        // Code 93 is told apart from other 403 answers and gets its own reauthorization mode for
        // direct messages.
        val dm = converter.convert(context, twitterError(403, 93, "This application is not allowed to access or delete your direct messages."))
        assertEquals(ResultMode.DialogWithDMReauth, dm.mode)

        // A code with no case of its own falls through to a plain dialog that quotes the server's
        // message in brackets before the separator line.
        val other = converter.convert(context, twitterError(403, 187, "Status is a duplicate."))
        assertEquals(ResultMode.Dialog, other.mode)
        assertTrue(other.message.toString().contains("\n[Status is a duplicate.]\n---\n"))

        // With a null context no resource can be read, so the message starts with a built-in text
        // followed by the same separator.
        assertTrue(converter.convert(null, twitterError(500, 131, "Internal error")).message.startsWith("Failed...\n---\n"))
    }

    @Test
    fun mastodonErrorAnswerShowsItsDetailsAndOtherFailuresTheirMessage() {
        val converter = MastodonExceptionToMessageConverter()
        // This is a 422 answer carrying a JSON body and a URL, the fields the message is built
        // from.
        val answer = MastodonException("HTTP 422", null, """{"error":"Validation failed"}""", 422, "http://mstdn.example/api/v1/statuses", "http/1.1", "Unprocessable Entity")
        val shown = converter.convert(context, answer)
        assertEquals(ResultMode.Dialog, shown.mode)
        // The body comes first, then a line giving the code and the URL.
        assertTrue(shown.message.toString().contains("""{"error":"Validation failed"}""" + "\ncode=422, url=http://mstdn.example/api/v1/statuses"))

        // With code 0, no body and an IOException cause, the message is the common failure text, a
        // separator, then the exception's own message.
        val offline = converter.convert(context, MastodonException("connect failed", IOException(), null, 0, null, null, null))
        assertEquals(context.getString(R.string.common_failed_message) + "\n---\nconnect failed", offline.message)
        // With neither a context nor an exception, only the built-in text remains, with no
        // separator.
        assertEquals("Failed...", converter.convert(null, null).message)
    }
}
