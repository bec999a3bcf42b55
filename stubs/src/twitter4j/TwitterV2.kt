// Stand-in for the Twitter API v2 add-on of twitter4j (a library of this program's maker, not used
// here): only the members this program calls. Each call is a real HTTP request to a v2 endpoint,
// sent with the Twitter instance's own HTTP client and authorization. The v2 base URL is the system
// property twitter4j.v2.restBaseURL, else twitter4j's configured restBaseURL with its version part
// ("1.1/") replaced by "2/".
package twitter4j

import java.net.URI

import twitter4j.conf.Configuration

/**
 * The v2 endpoints of this Twitter instance (JVM getter: getV2).
 */
val Twitter.v2: TwitterV2
    get() = TwitterV2(this)

internal fun v2BaseURL(conf: Configuration): String =
    System.getProperty("twitter4j.v2.restBaseURL") ?: URI(conf.restBaseURL).resolve("../2/").toString()

class TwitterV2(private val twitter: Twitter) {
    private val conf: Configuration = twitter.configuration
    private val http: HttpClient = HttpClientFactory.getInstance(conf.httpClientConfiguration)
    private val baseURL = v2BaseURL(conf)

    /**
     * GET /2/tweets. Null or empty field lists are left out of the query.
     */
    fun getTweets(
        tweetIds: LongArray,
        mediaFields: String? = null,
        placeFields: String? = null,
        pollFields: String? = null,
        tweetFields: String? = null,
        userFields: String? = null,
        expansions: String? = null,
    ): TweetsResponse {
        val res = http.get(
            baseURL + "tweets",
            params(
                "ids" to tweetIds.joinToString(","),
                "media.fields" to mediaFields,
                "place.fields" to placeFields,
                "poll.fields" to pollFields,
                "tweet.fields" to tweetFields,
                "user.fields" to userFields,
                "expansions" to expansions,
            ),
            twitter.authorization,
            twitter as? HttpResponseListener
        )
        val json = res.asJSONObject()
        return register(TweetsResponse(json), json)
    }

    /**
     * GET /2/tweets/:id/liking_users
     */
    fun getLikingUsers(tweetId: Long, userFields: String? = null): UsersResponse {
        val res = http.get(
            baseURL + "tweets/$tweetId/liking_users",
            params("user.fields" to userFields),
            twitter.authorization,
            twitter as? HttpResponseListener
        )
        val json = res.asJSONObject()
        return register(UsersResponse(json), json)
    }

    /**
     * POST /2/users/:id/likes; true when the answer says the tweet is liked.
     */
    fun likeTweet(userId: Long, tweetId: Long): BooleanResponse {
        val body = JSONObject().put("tweet_id", tweetId.toString())
        val res = http.post(
            baseURL + "users/$userId/likes",
            arrayOf(HttpParameter(body)),
            twitter.authorization,
            twitter as? HttpResponseListener
        )
        return booleanResponse(res, "liked", true)
    }

    /**
     * DELETE /2/users/:id/likes/:tweet_id; true when the answer says the tweet is no longer liked.
     */
    fun unlikeTweet(userId: Long, tweetId: Long): BooleanResponse {
        val res = http.delete(baseURL + "users/$userId/likes/$tweetId", null, twitter.authorization, twitter as? HttpResponseListener)
        return booleanResponse(res, "liked", false)
    }

    /**
     * POST /2/users/:id/bookmarks (needs an OAuth2 user-context instance); true when the answer
     * says the tweet is bookmarked.
     */
    fun addBookmark(userId: Long, tweetId: Long): BooleanResponse {
        val body = JSONObject().put("tweet_id", tweetId.toString())
        val res = http.post(baseURL + "users/$userId/bookmarks", arrayOf(HttpParameter(body)), twitter.authorization, twitter as? HttpResponseListener)
        return booleanResponse(res, "bookmarked", true)
    }

    /**
     * DELETE /2/users/:id/bookmarks/:tweet_id (needs an OAuth2 user-context instance); true when
     * the answer says the tweet is no longer bookmarked.
     */
    fun deleteBookmark(userId: Long, tweetId: Long): BooleanResponse {
        val res = http.delete(baseURL + "users/$userId/bookmarks/$tweetId", null, twitter.authorization, twitter as? HttpResponseListener)
        return booleanResponse(res, "bookmarked", false)
    }

    /**
     * GET /2/users/:id/bookmarks (needs an OAuth2 user-context instance): one page of the user's
     * bookmarks, newest first; paginationToken null = the first page.
     */
    fun getBookmarks(userId: Long, maxResults: Int? = null, paginationToken: PaginationToken? = null): TweetsResponse {
        val res = http.get(
            baseURL + "users/$userId/bookmarks",
            params("max_results" to maxResults?.toString(), "pagination_token" to paginationToken?.value),
            twitter.authorization,
            twitter as? HttpResponseListener
        )
        val json = res.asJSONObject()
        return register(TweetsResponse(json), json)
    }

    private fun params(vararg pairs: Pair<String, String?>): Array<HttpParameter> =
        pairs.filter { !it.second.isNullOrEmpty() }.map { HttpParameter(it.first, it.second) }.toTypedArray()

    private fun booleanResponse(res: HttpResponse, key: String, expected: Boolean): BooleanResponse {
        val json = res.asJSONObject()
        val data = json.optJSONObject("data")
        val result = data != null && data.has(key) && data.getBoolean(key) == expected
        return register(BooleanResponse(result, RateLimitStatusJSONImpl.createFromResponseHeader(res)), json)
    }

    /**
     * Keeps the raw answer for TwitterObjectFactory.getRawJSON, as twitter4j does when its JSON
     * store is enabled.
     */
    private fun <T> register(result: T, json: JSONObject): T {
        if (conf.isJSONStoreEnabled) {
            TwitterObjectFactory.registerJSONObject(result, json.toString())
        }
        return result
    }
}
