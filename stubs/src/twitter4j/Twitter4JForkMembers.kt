// Stand-in for members that only a fork of twitter4j has, beside the served twitter4j-core: only the
// members this program calls, computed from what twitter4j holds (the exception's HTTP status and
// Twitter error code, the raw JSON that twitter4j's JSON store keeps for a status).
package twitter4j

/**
 * The request was refused for its credentials: Twitter error 32 (could not authenticate you), 89
 * (invalid or expired token) or 215 (bad authentication data), or HTTP 401 without an error code.
 */
val TwitterException.isAuthenticationIssue: Boolean
    get() = errorCode == 32 || errorCode == 89 || errorCode == 215 || (statusCode == 401 && errorCode == -1)

/**
 * The API is closed to this client: HTTP 403 with Twitter error 453 (the endpoint is outside the
 * client's access).
 */
val TwitterException.isAPIRestrictedByRemoteConfig: Boolean
    get() = statusCode == 403 && errorCode == 453

/**
 * The edit history ids of a tweet, oldest first as the API gives them.
 */
class EditControl(val editTweetIds: LongArray)

/**
 * The status's raw JSON as twitter4j's JSON store keeps it: null off the thread that fetched the
 * status, or when the store is off.
 */
private fun Status.rawJSONObject(): JSONObject? = try {
    TwitterObjectFactory.getRawJSON(this)?.let { JSONObject(it) }
} catch (e: IllegalStateException) {
    null
}

/**
 * From "edit_controls.edit_tweet_ids", else "edit_history.edit_tweet_ids"; null when the raw JSON is
 * not at hand or holds neither.
 */
val Status.editControl: EditControl?
    get() {
        val json = rawJSONObject() ?: return null
        val ids = json.optJSONObject("edit_controls")?.optJSONArray("edit_tweet_ids")
            ?: json.optJSONObject("edit_history")?.optJSONArray("edit_tweet_ids")
            ?: return null
        return EditControl(LongArray(ids.length()) { ids.getString(it).toLong() })
    }

/**
 * "edit_history.initial_tweet_id"; -1 when the raw JSON is not at hand or holds none.
 */
val Status.initialTweetId: Long
    get() = rawJSONObject()?.optJSONObject("edit_history")?.optString("initial_tweet_id")?.toLongOrNull() ?: -1L
