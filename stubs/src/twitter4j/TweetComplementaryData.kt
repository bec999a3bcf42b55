// Stand-in for the Twitter API v2 add-on of twitter4j (a library of this program's maker, not used
// here): only the members this program calls. What a v2 answer adds to a v1.1 tweet: counts, poll
// and media, and the previews of its links.
package twitter4j

import android.util.LongSparseArray

data class TweetComplementaryData(
    val tweetId: Long,
    val retweetCount: Int,
    val replyCount: Int,
    var likeCount: Int,
    val quoteCount: Int,
    val poll: Poll?,
    val medias: List<Media>,
)

/**
 * The preview of a link: its image and title.
 */
data class LinkComplementaryData(
    val imageUrl: String?,
    val title: String?,
)

object TweetComplementaryDataUtil {
    /**
     * One entry per tweet of the answer, keyed by tweet id; counts the answer lacks are 0.
     */
    fun toTweetComplementaryDataArray(response: TweetsResponse): LongSparseArray<TweetComplementaryData> {
        val result = LongSparseArray<TweetComplementaryData>()
        for (tweet in response.tweets) {
            val metrics = tweet.publicMetrics
            result.put(
                tweet.id,
                TweetComplementaryData(
                    tweet.id,
                    metrics?.retweetCount?.coerceAtLeast(0) ?: 0,
                    metrics?.replyCount?.coerceAtLeast(0) ?: 0,
                    metrics?.likeCount?.coerceAtLeast(0) ?: 0,
                    metrics?.quoteCount?.coerceAtLeast(0) ?: 0,
                    tweet.pollIds.firstNotNullOfOrNull { response.pollsMap[it] },
                    tweet.mediaKeys.mapNotNull { response.mediaMap[it] },
                )
            )
        }
        return result
    }

    /**
     * The preview of each link of the answer's tweets that has one (a title or an image), keyed by
     * the link's expanded URL.
     */
    fun toLinkComplementaryDataMap(response: TweetsResponse): Map<String, LinkComplementaryData> =
        response.tweets.flatMap { it.urls }
            .filter { it.title != null || it.imageUrls.isNotEmpty() }
            .associate { it.expandedUrl to LinkComplementaryData(it.imageUrls.firstOrNull(), it.title) }
}
