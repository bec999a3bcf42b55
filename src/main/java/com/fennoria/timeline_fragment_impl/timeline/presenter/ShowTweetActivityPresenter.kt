/*
 * Fetches one tweet through twitter4j's v2 API and shows its metrics in a dialog. show() launches
 * on the fragment's coroutineTarget and runs the request on the network context behind a progress
 * dialog. It logs the raw JSON and hands the first returned tweet to showMenu. Any failure is
 * turned into the common Twitter error toast. showMenu adds one row per metric that is present and
 * non-negative.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import android.content.Context
import android.widget.Toast
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.FavLikeSelector
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import jp.quasatro.util.MyLogger
import jp.quasatro.util.toCommaSeparatedString
import twitter4j.JSONObject
import twitter4j.Status
import twitter4j.Tweet
import twitter4j.TwitterObjectFactory
import twitter4j.v2
import java.util.Date

class ShowTweetActivityPresenter(
    private val f: TimelineFragment
) {
    /**
     * Shares the fragment's logger.
     */
    val logger: MyLogger = f.logger

    fun show(status: Status) {
        // This context is captured before launch and later used by the progress dialog and the
        // error toast.
        val context = f.requireContext()
        f.coroutineTarget.launch {
            try {
                // TweetActivityは過去30日以内のツイートのみ対象
                val (oembed, rawJSON) = CoroutineUtil.progressDialog(context, "Loading...") {
                    CoroutineUtil.withNetworkContext {
                        val twitter = Twitter4JUtil.getTwitterInstance(f.tabAccountId)
                        // The 86400L literal keeps the product in Long: 86400 × 1000 × 30 =
                        // 2,592,000,000 ms, which is above Int's maximum of 2,147,483,647.
                        val thirtyDaysAgo = Date(System.currentTimeMillis() - 86400L * 1000 * 30)
                        val expansions = ""
                        val tweetFields: String
                        // For example, a tweet created 10 days ago asks for non-public, organic
                        // and public metrics. A tweet from 45 days ago asks for public_metrics
                        // only.
                        if (status.createdAt.after(thirtyDaysAgo)) {
                            tweetFields = "non_public_metrics,organic_metrics,public_metrics"
                        } else {
                            tweetFields = "public_metrics"
                        }
                        val oembed = twitter.v2.getTweets(
                            longArrayOf(status.id),
                            tweetFields = tweetFields,
                            expansions = expansions)
                        // The raw JSON is used only for the debug log below.
                        val rawJSON = TwitterObjectFactory.getRawJSON(oembed)
                        Pair(oembed, rawJSON)
                    }
                }
                // toString(3) indents the logged JSON three spaces per level.
                logger.dd("result[${JSONObject(rawJSON).toString(3)}]")

                // menu
                if (oembed.tweets.isNotEmpty()) {
                    // Only one id was requested, so the first tweet is the one wanted.
                    showMenu(oembed.tweets[0])
                } else {
                    // An empty result gives a short toast instead of a dialog.
                    Toast.makeText(f.requireContext(), "no tweets", Toast.LENGTH_SHORT).show()
                }

            } catch (e: Throwable) {
                CoroutineUtil.showCommonTwitterErrorMessageToast(context, e)
            }
        }
    }

    fun showMenu(tweet: Tweet) {
        val activity = f.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setIcon(TPIcons.tweetActivity.toDrawable(activity))
        builder.setTitle("Tweet Activity")

        // non public metrics
        if (tweet.nonPublicMetrics != null) {
            // This group is present only when non-public metrics were requested, which happens for
            // recent tweets only.
            tweet.nonPublicMetrics?.let { npm ->
                if (npm.impressionCount >= 0) {
                    // Only the impression count goes through toCommaSeparatedString; the other
                    // counts are printed as they are.
                    builder.addMenu("Impression : ${npm.impressionCount.toCommaSeparatedString}",
                        TPIcons.twitter) {
                    }
                }
                if (npm.urlLinkClicks >= 0) {
                    // Negative counts are skipped. The empty action blocks make each row
                    // display-only.
                    builder.addMenu("Url Link Click : ${npm.urlLinkClicks}",
                        TPIcons.viewUrl) {
                    }
                }
                if (npm.userProfileClicks >= 0) {
                    builder.addMenu("User Profile Click : ${npm.userProfileClicks}",
                        TPIcons.user) {
                    }
                }
            }
        }
        // public metrics
        if (tweet.publicMetrics != null) {
            // Public metrics are requested for tweets of any age, but a null value still skips the
            // whole group.
            tweet.publicMetrics?.let { pm ->
                if (pm.replyCount >= 0) {
                    builder.addMenu("Reply : ${pm.replyCount}",
                        TPIcons.reply) {
                    }
                }
                if (pm.likeCount >= 0) {
                    // The like icon comes from FavLikeSelector rather than a fixed TPIcons entry.
                    builder.addMenu("Like : ${pm.likeCount}",
                        FavLikeSelector.getViewLikeIcon()) {
                    }
                }
                if (pm.retweetCount >= 0) {
                    builder.addMenu("Retweet : ${pm.retweetCount}",
                        TPIcons.retweet) {
                    }
                }
                if (pm.quoteCount >= 0) {
                    builder.addMenu("Quote : ${pm.quoteCount}",
                        TPIcons.viewQuoteTweet) {
                    }
                }
            }
        }
        // The dialog is shown straight from the builder with an OK button and is not stored on the
        // fragment.
        builder.setAutoCloseDialog(false)
        builder.setPositiveButton(R.string.ok)
        builder.show()
    }
}
