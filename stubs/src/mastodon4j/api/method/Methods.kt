// Stand-in for the mastodon4j client library (not served here): only the members this program
// calls; real HTTP calls with okhttp and gson.
package mastodon4j.api.method

import mastodon4j.MastodonClient
import mastodon4j.MastodonRequest
import mastodon4j.Parameter
import mastodon4j.api.Pageable
import mastodon4j.api.Range
import mastodon4j.api.Scope
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Context
import mastodon4j.api.entity.DomainBlock
import mastodon4j.api.entity.Emoji
import mastodon4j.api.entity.EmojiReactionedAccount
import mastodon4j.api.entity.Instance
import mastodon4j.api.entity.MediaAttachment
import mastodon4j.api.entity.MstList
import mastodon4j.api.entity.Poll
import mastodon4j.api.entity.Relationship
import mastodon4j.api.entity.Status
import mastodon4j.api.entity.auth.AccessToken
import mastodon4j.api.entity.auth.AppRegistration
import java.net.URLEncoder
import okhttp3.MultipartBody

private fun <T> MastodonClient.request(path: String, type: Class<T>, parameter: Parameter? = null, method: String = "GET") =
    MastodonRequest<T>({ call(method, path, parameter) }, { getSerializer().fromJson(it, type) })

private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

private fun <T> MastodonClient.pageable(path: String, type: Class<T>, parameter: Parameter? = null) =
    MastodonRequest<Pageable<T>>({ call("GET", path, parameter) }, { getSerializer().fromJson(it, type) }, pageable = true)

class Accounts(private val client: MastodonClient) {
    fun getVerifyCredentials() = client.request("/api/v1/accounts/verify_credentials", Account::class.java)

    fun getAccount(accountId: Long) = client.request("/api/v1/accounts/$accountId", Account::class.java)

    /**
     * The account named by acct ("user" or "user@host"), without a search.
     */
    fun lookup(acct: String) = client.request(
        "/api/v1/accounts/lookup", Account::class.java, Parameter().append("acct", encode(acct))
    )

    fun postFollow(accountId: Long) =
        client.request("/api/v1/accounts/$accountId/follow", Relationship::class.java, method = "POST")

    fun postUnFollow(accountId: Long) =
        client.request("/api/v1/accounts/$accountId/unfollow", Relationship::class.java, method = "POST")

    /**
     * The user's lists that hold this account.
     */
    fun getListsContainingThisAccount(accountId: Long) =
        client.pageable("/api/v1/accounts/$accountId/lists", MstList::class.java)

    /**
     * The user's relationship to each of the accounts, in the order asked.
     */
    fun getRelationships(accountIds: List<Long>) = client.request(
        "/api/v1/accounts/relationships", Array<Relationship>::class.java, Parameter().append("id", accountIds)
    )

    /**
     * The account's statuses, newest first; pinned gives only its pinned ones.
     */
    fun getStatuses(accountId: Long, onlyMedia: Boolean = false, pinned: Boolean = false, range: Range = Range()) =
        client.pageable("/api/v1/accounts/$accountId/statuses", Status::class.java, range.toParameter().apply {
            if (onlyMedia) append("only_media", true)
            if (pinned) append("pinned", true)
        })
}

class Apps(private val client: MastodonClient) {
    /**
     * clientName comes URL-encoded from the caller; the other values are encoded here.
     */
    fun createApp(clientName: String, redirectUris: String, scope: Scope, website: String? = null) = client.request(
        "/api/v1/apps",
        AppRegistration::class.java,
        Parameter().append("client_name", clientName).append("redirect_uris", encode(redirectUris))
            .append("scopes", encode(scope.toString())).apply { website?.let { append("website", encode(it)) } },
        "POST"
    )

    /**
     * The authorize page of the instance, which sends the user back to redirectUri with a code.
     */
    fun getOAuthUrl(clientId: String, scope: Scope, redirectUri: String = "urn:ietf:wg:oauth:2.0:oob") =
        client.baseUrl() + "/oauth/authorize?client_id=$clientId&scope=" + encode(scope.toString()) +
            "&redirect_uri=" + encode(redirectUri) + "&response_type=code"

    fun getAccessToken(
        clientId: String, clientSecret: String, redirectUri: String, code: String, grantType: String = "authorization_code"
    ) = client.request(
        "/oauth/token", AccessToken::class.java,
        Parameter().append("client_id", clientId).append("client_secret", clientSecret)
            .append("redirect_uri", encode(redirectUri)).append("code", code).append("grant_type", grantType),
        "POST"
    )
}

class Public(private val client: MastodonClient) {
    @get:JvmName("instance")
    val instance: MastodonRequest<Instance>
        get() = getInstance()

    fun getInstance() = client.request("/api/v1/instance", Instance::class.java)

    fun getInstanceDomainBlocks() = client.pageable("/api/v1/instance/domain_blocks", DomainBlock::class.java)

    /**
     * The instance's own custom emoji.
     */
    fun getCustomEmojis() = client.request("/api/v1/custom_emojis", Array<Emoji>::class.java)

    fun getLocalPublic(range: Range = Range()) =
        client.pageable("/api/v1/timelines/public", Status::class.java, range.toParameter().append("local", true))

    fun getFederatedPublic(range: Range = Range()) =
        client.pageable("/api/v1/timelines/public", Status::class.java, range.toParameter())
}

class Statuses(private val client: MastodonClient) {
    fun getRebloggedBy(statusId: Long, range: Range = Range()) =
        client.pageable("/api/v1/statuses/$statusId/reblogged_by", Account::class.java, range.toParameter())

    fun getEmojiReactionedByUsers(statusId: Long) =
        client.pageable("/api/v1/statuses/$statusId/emoji_reactioned_by", EmojiReactionedAccount::class.java)

    /**
     * Puts the reaction at once; name is a Unicode emoji or a custom emoji's short code
     * (with "@domain" for a remote one). Returns the updated status.
     */
    fun putEmojiReaction(statusId: Long, name: String): Status =
        client.perform("PUT", emojiReactionPath(statusId, name), null, Status::class.java)

    fun deleteEmojiReaction(statusId: Long, name: String): Status =
        client.perform("DELETE", emojiReactionPath(statusId, name), null, Status::class.java)

    private fun emojiReactionPath(statusId: Long, name: String) =
        "/api/v1/statuses/$statusId/emoji_reactions/" + encode(name).replace("+", "%20")

    /**
     * Votes for the options at these indexes of the poll.
     */
    fun getStatus(statusId: Long) = client.request("/api/v1/statuses/$statusId", Status::class.java)

    fun getContext(statusId: Long) = client.request("/api/v1/statuses/$statusId/context", Context::class.java)

    fun deleteStatus(statusId: Long) {
        client.perform("DELETE", "/api/v1/statuses/$statusId", null, Status::class.java)
    }

    fun postReblog(statusId: Long) = client.request("/api/v1/statuses/$statusId/reblog", Status::class.java, method = "POST")

    fun postUnreblog(statusId: Long) = client.request("/api/v1/statuses/$statusId/unreblog", Status::class.java, method = "POST")

    fun postFavourite(statusId: Long) = client.request("/api/v1/statuses/$statusId/favourite", Status::class.java, method = "POST")

    fun postUnfavourite(statusId: Long) = client.request("/api/v1/statuses/$statusId/unfavourite", Status::class.java, method = "POST")

    fun postBookmark(statusId: Long) = client.request("/api/v1/statuses/$statusId/bookmark", Status::class.java, method = "POST")

    fun postUnbookmark(statusId: Long) = client.request("/api/v1/statuses/$statusId/unbookmark", Status::class.java, method = "POST")

    fun postPollsVotes(pollId: Long, choices: List<Int>) =
        client.request("/api/v1/polls/$pollId/votes", Poll::class.java, Parameter().append("choices", choices), "POST")

    /**
     * Posts a status: a reply when inReplyToId is given, with the uploaded media of mediaIds.
     */
    fun postStatus(status: String, inReplyToId: Long?, mediaIds: List<Long>?) =
        client.request("/api/v1/statuses", Status::class.java, Parameter().append("status", encode(status)).apply {
            inReplyToId?.let { append("in_reply_to_id", it) }
            mediaIds?.let { append("media_ids", it) }
        }, "POST")
}

class Media(private val client: MastodonClient) {
    /**
     * Uploads one file (a multipart part named "file"); its id goes in postStatus's mediaIds.
     */
    fun postMedia(file: MultipartBody.Part) = MastodonRequest<MediaAttachment>(
        { client.call("POST", "/api/v1/media", requestBody = MultipartBody.Builder().setType(MultipartBody.FORM).addPart(file).build()) },
        { client.getSerializer().fromJson(it, MediaAttachment::class.java) }
    )
}

class Lists(private val client: MastodonClient) {
    val lists: MastodonRequest<Pageable<MstList>>
        get() = client.pageable("/api/v1/lists", MstList::class.java)

    fun getList(listId: Long) = client.request("/api/v1/lists/$listId", MstList::class.java)

    /**
     * Adds at once; the accounts must be followed by the user.
     */
    fun addAccountsToList(listId: Long, accountIds: LongArray) {
        client.perform("POST", "/api/v1/lists/$listId/accounts", Parameter().append("account_ids", accountIds.toList()), Any::class.java)
    }

    fun removeAccountsFromList(listId: Long, accountIds: LongArray) {
        client.perform("DELETE", "/api/v1/lists/$listId/accounts", Parameter().append("account_ids", accountIds.toList()), Any::class.java)
    }
}
