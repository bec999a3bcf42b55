package com.fennoria.timeline_fragment_impl.timeline.usecase

import com.fennoria.domain.AccountId
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import twitter4j.TwitterObjectFactory
import twitter4j.v2

class JsonDumpV2ForDebugUseCase(
    private val f: PagerFragmentImpl,
    private val accountId: AccountId
) {
    private val logger = f.logger

    fun dump(tweetId: Long) {
        // The context is captured once before launching. requireContext throws when the fragment
        // is not attached, so dump must only be called while it is attached.
        val context = f.requireContext()

        // 取得対象の設定
        f.coroutineTarget.launch {
            try {
                // The dialog shows "Loading..." while the block runs, and jsonText takes the value
                // the block returns.
                val jsonText = CoroutineUtil.progressDialog(
                    context = context,
                    message = "Loading..."
                ) {
                    // The blocking request stays inside withNetworkContext. doDump later shows
                    // toasts and starts an activity, so it runs outside this block, after the
                    // dialog's block has returned.
                    CoroutineUtil.withNetworkContext {
                        // The client is looked up per call for the accountId given to the
                        // constructor.
                        val api = Twitter4JUtil.getTwitterInstance(accountId)

                        // The six comma-joined strings are positional and must stay in getTweets'
                        // parameter order: media, place, poll, tweet and user fields, then
                        // expansions. Each list becomes one string with no spaces, e.g.
                        // "duration_ms,height,media_key,...". In the v2 API, media, place, poll
                        // and user fields only show up for objects pulled in by an expansion. So
                        // without "attachments.media_keys", "geo.place_id", "attachments.poll_ids"
                        // or "author_id", the matching field lists would have nothing to apply to.
                        val response = api.v2.getTweets(
                            longArrayOf(tweetId),
                            listOf(
                                "duration_ms", // [media.fields] Available duration of any video in milliseconds.
                                "height", // [media.fields] Height of this content in pixels. Specifying fields without object, will use default response fields.
                                "media_key", // [media.fields] Unique identifier of this media.
                                "preview_image_url", // [media.fields] URL to the static placeholder preview of this content.
                                "public_metrics", // [media.fields] Public engagement metrics for the media at the time of the request.
                                "type", // [media.fields] Type of this content.
                                "url", // [media.fields] Fully resolved url of the content.
                                "width", // [media.fields] Width of this content in pixels. Specifying fields without object, will use default response fields.
                                "alt_text", // [media.fields] A description of an image to enable and improve accessibility. Specifying fields without object, will use default response fields.
                                "variants", // [media.fields] Array of different quality video formats for this content.
                            ).joinToString(","),
                            listOf(
                                "contained_within", // [place.fields] Place ids containing this geo id. This field contains only ids. To retrieve further information about this place use the 'Places by id' API endpoint.
                                "country", // [place.fields] Name of the country containing the full place name. Specifying fields without object, will use default response fields.
                                "country_code", // [place.fields] Shortened country code representing the country containing the full place name. Specifying fields without object, will use default response fields.
                                "full_name", // [place.fields] Full human readable name of this place.
                                "geo", // [place.fields] Place geo information of the place attached to Tweet in geoJson format. Specifying fields without object, will use default response fields.
                                "id", // [place.fields] Place identifier.
                                "name", // [place.fields] Short human readable name of this place.
                                "place_type", // [place.fields] The type of location covered by this place (e.g. "poi"). Specifying fields without object, will use default response fields.
                            ).joinToString(","),
                            listOf(
                                "duration_minutes", // [poll.fields] How many minutes this poll is available (for a poll still running).
                                "end_datetime", // [poll.fields] The timestamp in UTC of when this poll closes. Specifying fields without object, will use default response fields.
                                "id", // [poll.fields] Unique identifier of this poll.
                                "options", // [poll.fields] The list of choices associated with this poll. Specifying fields without object, will use default response fields.
                                "voting_status", // [poll.fields] Indicates if this poll is still active and can receive votes, or if the voting is now closed. Specifying fields without object, will use default response fields.
                            ).joinToString(","),
                            listOf(
                                "attachments", // [tweet.fields] Specifies the type of attachments (if any) present in this Tweet.
                                "author_id", // [tweet.fields] The unique identifier of the user who posted this Tweet.
                                "context_annotations", // [tweet.fields] Contains context annotations for the Tweet.
                                "conversation_id", // [tweet.fields] The Tweet ID of the original Tweet of the conversation (which includes direct replies, replies of replies).
                                "created_at", // [tweet.fields] Creation time of the Tweet. Specifying fields without object, will use default response fields.
                                "entities", // [tweet.fields] Entities which have been parsed out of the text of the Tweet. Additionally see entities node in tweet object.
                                "geo", // [tweet.fields] Contains details about the location tagged by the user in this Tweet, if they specified one.
                                "id", // [tweet.fields] Unique identifier of the Tweet. Specifying fields without object, will use default response fields.
                                "in_reply_to_user_id", // [tweet.fields] If the represented Tweet is a reply, this field will contain the original Tweet’s author ID. This will not necessarily always be the user directly mentioned in the Tweet.
                                "lang", // [tweet.fields] Language of the Tweet, if detected by Twitter. Returned as a BCP47 language tag. Specifying fields without object, will use default response fields.
                                "possibly_sensitive", // [tweet.fields] This field only surfaces when a Tweet contains a link. The meaning of the field doesn't pertain to the Tweet content itself, but instead it is an indicator that the URL contained in the Tweet may contain content or media identified as sensitive content.
                                "referenced_tweets", // [tweet.fields] A list of Tweets this Tweet refers to. For example, if the parent Tweet is a Retweet, a Quoted Tweet or a Reply, it will include the related Tweet referenced to by its parent.
                                "reply_settings", // [tweet.fields] Shows you who can reply to a given Tweet. Fields returned are everyone, mentionedUsers, subscribers, followers.
                                "source", // [tweet.fields] The name of the app the user Tweeted from.
                                "text", // [tweet.fields] The actual UTF-8 text of the Tweet. Specifying fields without object, will use default response fields.
                                "withheld", // [tweet.fields] Metadata for Tweets that may have been withheld, containing country codes where the Tweet was withheld and a full-text fragment describing to which parts the copyright applies.
                            ).joinToString(","),
                            listOf(
                                "created_at", // [user.fields] Created time of the Twitter User. Specifying fields without object, will use default response fields.
                                "description", // [user.fields] The text of this Twitter User's profile description (also known as bio), if the User provided one.
                                "entities", // [user.fields] Entities which have been parsed out of the url or description fields defined by the Twitter User. Additionally see entities node in the User object.
                                "id", // [user.fields] Unique identifier of this user.
                                "location", // [user.fields] The location specified in the user's profile, if the user provided one. As this is a freeform value it may not indicate a valid location, but it may be fuzzily interpreted by the Search.
                                "name", // [user.fields] The friendly name of this User, as shown on their profile.
                                "pinned_tweet_id", // [user.fields] Unique identifier of this user's pinned Tweet.
                                "profile_image_url", // [user.fields] The URL to the profile image for this User.
                                "protected", // [user.fields] Indicates if this User has chosen to protect their Tweets (in other words, if this User's Tweets are private).
                                "public_metrics", // [user.fields] Public engagement metrics for the User at the time of the request.
                                "url", // [user.fields] The URL specified in the User's profile.
                                "username", // [user.fields] The X (formerly known as Twitter) handle (screen name) of this user. Specifying fields without object, will use default response fields.
                                "verified", // [user.fields] Indicate if this User is a verified X (formerly known as Twitter) User. Specifying fields without object, will use default response fields.
                                "verified_type", // [user.fields] Indicates the type of verification a user account has (blue, business, government, none).
                                "withheld", // [user.fields] Contains withholding details for Tweet withholding.
                            ).joinToString(","),
                            listOf(
                                "attachments.poll_ids", // [expansions] Unique identifier of this poll.
                                "attachments.media_keys", // [expansions] Unique identifier of this media.
                                "author_id", // [expansions] Unique identifier of this user.
                                "entities.mentions.username", // [expansions] The X (formerly known as Twitter) handle (screen name) of this user.
                                "geo.place_id", // [expansions] Place identifier.
                                "in_reply_to_user_id", // [expansions] Unique identifier of this user.
                                "referenced_tweets.id", // [expansions] Unique identifier of this Tweet.
                                "referenced_tweets.id.author_id", // [expansions] Unique identifier of this user.
                            ).joinToString(","),
                        )
                        // This is the raw JSON of the whole response as received, so expanded
                        // objects appear alongside the tweet rather than being merged into it.
                        TwitterObjectFactory.getRawJSON(response)
                    }
                }
                // Only the character count is logged, not the content.
                logger.dd("result size[${jsonText.length}]")

                // sendByMail is false, so the empty mail message is never used and the result
                // always opens in a viewer. The file name is the same on every call. tweetId only
                // appears in the toast shown when jsonText is null.
                JsonDumpUtil.doDump(jsonText, context, f, tweetId, false, "", "output_v2.json")
            } catch (e: Throwable) {
                // Throwable is caught, so network, API and JSON failures from any step above all
                // end as a toast instead of escaping the launched coroutine.
                CoroutineUtil.showCommonTwitterErrorMessageToast(context, e)
            }
        }
    }

}
