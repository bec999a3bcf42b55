// Stand-in for the mastodon4j client library (not served here): only the members this program
// calls; real HTTP calls with okhttp and gson.
package mastodon4j.api.entity

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Type

// Entities of the Mastodon REST API (and of the emoji-reaction extension of some servers), read
// by Gson. Every constructor parameter has a default, so Gson builds them with the no-arg
// constructor and fields missing from the JSON keep these defaults.

class Account(
    @SerializedName("id") val id: Long = 0L,
    @SerializedName("username") val userName: String = "",
    @SerializedName("acct") val acct: String = "",
    @SerializedName("display_name") val displayName: String = "",
    @SerializedName("locked") val locked: Boolean = false,
    @SerializedName("url") val url: String = "",
    @SerializedName("avatar") val avatar: String = "",
    @SerializedName("followers_count") val followersCount: Int = 0,
    @SerializedName("following_count") val followingCount: Int = 0,
    @SerializedName("emojis") val emojis: List<Emoji> = emptyList()
)

class Status(
    @SerializedName("id") val id: Long = 0L,
    @SerializedName("url") val url: String = "",
    @SerializedName("account") val account: Account? = null,
    @SerializedName("in_reply_to_account_id") val inReplyToAccountId: Long? = null,
    @SerializedName("reblog") val reblog: Status? = null,
    @SerializedName("content") val content: String = "",
    @SerializedName("created_at") val createdAt: String = "",
    @SerializedName("replies_count") val repliesCount: Int = 0,
    @SerializedName("reblogs_count") val reblogsCount: Int = 0,
    @SerializedName("favourites_count") val favouritesCount: Int = 0,
    @SerializedName("reblogged") val isReblogged: Boolean = false,
    @SerializedName("favourited") val favourited: Boolean = false,
    @SerializedName("bookmarked") val isBookmarked: Boolean = false,
    @SerializedName("sensitive") val sensitive: Boolean = false,
    @SerializedName("media_attachments") val mediaAttachments: List<MediaAttachment> = emptyList(),
    @SerializedName("mentions") val mentions: List<Mention> = emptyList(),
    @SerializedName("application") val application: Application? = null,
    @SerializedName("poll") val poll: Poll? = null,
    @SerializedName("emojis") val emojis: List<Emoji> = emptyList(),
    @SerializedName("emoji_reactions") val emojiReactions: List<EmojiReaction> = emptyList()
) {
    val isFavourited: Boolean
        get() = favourited

    /**
     * True when the user has put one of the reactions on this status.
     */
    val emojiReactioned: Boolean
        get() = emojiReactions.any { it.me == true }

    enum class Visibility(val value: String) {
        Public("public"), Unlisted("unlisted"), Private("private"), Direct("direct")
    }
}

class Notification(
    @SerializedName("id") val id: Long = 0L,
    @SerializedName("type") val type: String = "",
    @SerializedName("created_at") val createdAt: String = "",
    @SerializedName("account") val account: Account? = null,
    @SerializedName("status") val status: Status? = null
)

class Poll(
    @SerializedName("id") val id: Long = 0L,
    @SerializedName("expires_at") val expiresAt: String? = null,
    @SerializedName("expired") val expired: Boolean = false,
    @SerializedName("multiple") val multiple: Boolean = false,
    @SerializedName("options") val options: List<Option> = emptyList(),
    @SerializedName("voted") val voted: Boolean = false,
    @SerializedName("own_votes") val ownVotes: List<Int> = emptyList(),
    @SerializedName("emojis") val emojis: List<Emoji> = emptyList()
) {
    class Option(
        @SerializedName("title") val title: String = "",
        @SerializedName("votes_count") val votesCount: Int? = null
    )
}

class MediaAttachment(
    @SerializedName("id") val id: Long = 0L,
    @SerializedName("type") val type: String = "",
    @SerializedName("url") val url: String = "",
    @SerializedName("remote_url") val remoteUrl: String? = null,
    @SerializedName("preview_url") val previewUrl: String? = null,
    @SerializedName("description") val description: String? = null
) {
    enum class Type(val value: String) {
        Image("image"), Video("video"), Gifv("gifv"), Audio("audio"), Unknown("unknown")
    }
}

class Emoji(
    @SerializedName("shortcode") val shortcode: String = "",
    @SerializedName("url") val url: String = "",
    @SerializedName("static_url") val staticUrl: String = "",
    @SerializedName("visible_in_picker") val visibleInPicker: Boolean = true
)

class Mention(
    @SerializedName("id") val id: Long = 0L,
    @SerializedName("acct") val acct: String = ""
)

class Application(
    @SerializedName("name") val name: String = "",
    @SerializedName("website") val website: String? = null
)

class MstList(
    @SerializedName("id") val id: Long = 0L,
    @SerializedName("title") val title: String = ""
)

class EmojiReaction(
    @SerializedName("name") val name: String = "",
    @SerializedName("count") val count: Int = 0,
    @SerializedName("me") val me: Boolean? = null,
    @SerializedName("domain") val domain: String? = null,
    @SerializedName("url") val url: String? = null,
    @SerializedName("static_url") val staticUrl: String? = null,
    @SerializedName("width") val width: Int? = null,
    @SerializedName("height") val height: Int? = null
)

/**
 * One user's reaction, as listed by GET /api/v1/statuses/:id/emoji_reactioned_by.
 */
class EmojiReactionedAccount(
    @SerializedName("name") val name: String = "",
    @SerializedName("account") val account: Account? = null
)

class Relationship(
    @SerializedName("id") val id: Long = 0L,
    @SerializedName("following") val following: Boolean = false
) {
    fun isFollowing() = following
}

class Instance(
    @SerializedName("uri") val uri: String = "",
    @SerializedName("title") val title: String = "",
    @SerializedName("description") val description: String = "",
    @SerializedName("version") val version: String = "",
    @SerializedName("fedibird_capabilities") val fedibirdCapabilities: FedibirdCapabilities? = null
)

/**
 * The server sends a list of capability names; the one this program reads becomes a flag.
 */
@JsonAdapter(FedibirdCapabilities.Deserializer::class)
class FedibirdCapabilities(val emojiReaction: Boolean = false) {
    class Deserializer : JsonDeserializer<FedibirdCapabilities> {
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext) =
            FedibirdCapabilities(json.isJsonArray && json.asJsonArray.any { it.asString == "emoji_reaction" })
    }
}

class DomainBlock(
    @SerializedName("domain") val domain: String = "",
    @SerializedName("digest") val digest: String = "",
    @SerializedName("severity") val severity: String = "",
    @SerializedName("comment") val comment: String? = null
)

/**
 * The thread around a status: GET /api/v1/statuses/:id/context.
 */
class Context(
    @SerializedName("ancestors") val ancestors: List<Status> = emptyList(),
    @SerializedName("descendants") val descendants: List<Status> = emptyList()
)
