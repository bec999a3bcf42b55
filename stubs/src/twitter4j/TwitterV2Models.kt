// Stand-in for the Twitter API v2 add-on of twitter4j (a library of this program's maker, not used
// here): only the members this program calls. The answer models, read from the v2 JSON with
// twitter4j's own JSONObject.
package twitter4j

import java.util.Date

private fun JSONObject.stringOrNull(name: String): String? = if (isNull(name)) null else getString(name)

private fun <T> JSONArray?.mapObjects(transform: (JSONObject) -> T): List<T> =
    if (this == null) emptyList() else (0 until length()).map { transform(getJSONObject(it)) }

private fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { getString(it) }

/**
 * Answer of GET /2/tweets: the tweets ("data") and the polls and media of "includes".
 */
class TweetsResponse(json: JSONObject) {
    val tweets: List<Tweet> = json.optJSONArray("data").mapObjects { Tweet(it) }
    val pollsMap: Map<Long, Poll> =
        json.optJSONObject("includes")?.optJSONArray("polls").mapObjects { Poll(it) }.associateBy { it.id }
    val mediaMap: Map<String, Media> =
        json.optJSONObject("includes")?.optJSONArray("media").mapObjects { Media.of(it) }.associateBy { it.mediaKey }
    /** "meta.next_token" of a paged answer; null on the last page. */
    val nextToken: PaginationToken? =
        json.optJSONObject("meta")?.let { if (it.has("next_token")) PaginationToken(it.getString("next_token")) else null }
}

class Tweet(json: JSONObject) {
    val id: Long = json.getString("id").toLong()
    val conversationId: Long? = json.stringOrNull("conversation_id")?.toLongOrNull()
    val publicMetrics: PublicMetrics? = json.optJSONObject("public_metrics")?.let { PublicMetrics(it) }
    val nonPublicMetrics: NonPublicMetrics? = json.optJSONObject("non_public_metrics")?.let { NonPublicMetrics(it) }
    val pollIds: List<Long> = json.optJSONObject("attachments")?.optJSONArray("poll_ids").strings().map { it.toLong() }
    val mediaKeys: List<String> = json.optJSONObject("attachments")?.optJSONArray("media_keys").strings()
    val urls: List<UrlEntity> = json.optJSONObject("entities")?.optJSONArray("urls").mapObjects { UrlEntity(it) }

    /**
     * One link of "entities.urls", with the preview (title, images) the answer has for it.
     */
    class UrlEntity(json: JSONObject) {
        val expandedUrl: String = json.optString("expanded_url")
        val title: String? = json.stringOrNull("title")
        val imageUrls: List<String> = json.optJSONArray("images").mapObjects { it.optString("url") }
    }

    /**
     * A count the answer does not hold is -1.
     */
    class PublicMetrics(json: JSONObject) {
        val retweetCount: Int = json.optInt("retweet_count", -1)
        val replyCount: Int = json.optInt("reply_count", -1)
        val likeCount: Int = json.optInt("like_count", -1)
        val quoteCount: Int = json.optInt("quote_count", -1)
    }

    class NonPublicMetrics(json: JSONObject) {
        val impressionCount: Int = json.optInt("impression_count", -1)
        val urlLinkClicks: Int = json.optInt("url_link_clicks", -1)
        val userProfileClicks: Int = json.optInt("user_profile_clicks", -1)
    }
}

class Poll(json: JSONObject) {
    enum class VotingStatus { OPEN, CLOSED }

    data class Option(val position: Int, val label: String, val votes: Int)

    val id: Long = json.getString("id").toLong()
    val options: List<Option> = json.optJSONArray("options").mapObjects {
        Option(it.optInt("position"), it.optString("label"), it.optInt("votes"))
    }
    val votingStatus: VotingStatus? = when (json.stringOrNull("voting_status")) {
        "open" -> VotingStatus.OPEN
        "closed" -> VotingStatus.CLOSED
        else -> null
    }
    val endDatetime: Date? = ParseUtil.getDate("end_datetime", json, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    val durationMinutes: Int = json.optInt("duration_minutes")
}

/**
 * One item of "includes.media"; the subclass follows its "type".
 */
open class Media(json: JSONObject) {
    enum class Type { Photo, Video, AnimatedGif, Unknown }

    data class Variant(val bitRate: Int?, val contentType: String, val url: String)

    val mediaKey: String = json.getString("media_key")
    val type: Type = typeOf(json)
    val width: Int = json.optInt("width")
    val height: Int = json.optInt("height")
    val altText: String? = json.stringOrNull("alt_text")

    val asPhoto: Photo get() = this as Photo
    val asVideo: Video get() = this as Video
    val asAnimatedGif: AnimatedGif get() = this as AnimatedGif

    override fun toString() = "Media(type=$type, mediaKey=$mediaKey, ${width}x$height)"

    class Photo(json: JSONObject) : Media(json) {
        val url: String = json.optString("url")
    }

    class Video(json: JSONObject) : Media(json) {
        val previewImageUrl: String = json.optString("preview_image_url")
        val variants: Array<Variant> = variantsOf(json)
    }

    class AnimatedGif(json: JSONObject) : Media(json) {
        val previewImageUrl: String = json.optString("preview_image_url")
        val variants: Array<Variant> = variantsOf(json)
    }

    companion object {
        private fun typeOf(json: JSONObject) = when (json.optString("type")) {
            "photo" -> Type.Photo
            "video" -> Type.Video
            "animated_gif" -> Type.AnimatedGif
            else -> Type.Unknown
        }

        private fun variantsOf(json: JSONObject): Array<Variant> = json.optJSONArray("variants").mapObjects {
            Variant(if (it.has("bit_rate")) it.getInt("bit_rate") else null, it.optString("content_type"), it.optString("url"))
        }.toTypedArray()

        fun of(json: JSONObject): Media = when (typeOf(json)) {
            Type.Photo -> Photo(json)
            Type.Video -> Video(json)
            Type.AnimatedGif -> AnimatedGif(json)
            Type.Unknown -> Media(json)
        }
    }
}

/**
 * Answer of GET /2/tweets/:id/liking_users.
 */
class UsersResponse(json: JSONObject) {
    val users: List<User2> = json.optJSONArray("data").mapObjects { User2(it) }
}

class User2(json: JSONObject) {
    val id: Long = json.getString("id").toLong()
    val name: String = json.optString("name")
    val screenName: String = json.optString("username")
    val profileImageUrl: String = json.optString("profile_image_url")
}

/**
 * Outcome of a v2 action (like, unlike, bookmark removal) and the rate limit the answer reported.
 */
class BooleanResponse(val result: Boolean, val rateLimitStatus: RateLimitStatus?)

/**
 * The "next_token" of a paged v2 answer.
 */
data class PaginationToken(val value: String) {
    override fun toString() = value
}
