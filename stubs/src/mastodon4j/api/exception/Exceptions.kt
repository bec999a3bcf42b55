// Stand-in for the mastodon4j client library (not served here): only the members this program
// calls; real HTTP calls with okhttp and gson.
package mastodon4j.api.exception

import okhttp3.Response

/**
 * A failed API call. With an error answer (isErrorResponse) it carries the answer's details;
 * otherwise the cause (network failure, unreadable JSON).
 */
open class MastodonException(
    message: String?,
    cause: Throwable?,
    val responseBody: String?,
    val code: Int,
    val requestUrl: String?,
    val protocol: String?,
    val statusMessage: String?
) : Exception(message, cause) {
    val isErrorResponse: Boolean
        get() = code != 0
}

class Mastodon4jRequestException : MastodonException {
    constructor(response: Response) : super(
        "HTTP ${response.code} ${response.message}",
        null,
        response.body?.string(),
        response.code,
        response.request.url.toString(),
        response.protocol.toString(),
        response.message
    )

    constructor(e: Exception) : super(e.message, e, null, 0, null, null, null)
}
