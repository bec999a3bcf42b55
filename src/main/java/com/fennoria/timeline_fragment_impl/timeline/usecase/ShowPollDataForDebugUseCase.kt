/*
 * Shows a debug dialog of engagement counts and poll details for the statuses in the timeline.
 * show() runs on the IO dispatcher and gathers up to 100 status ids from the fragment's view
 * model. It fetches those tweets through the v2 lookup with poll expansion, converts the response
 * into per-tweet data, sorts it by descending tweet id and passes it to showDialog(), which builds
 * one text entry per tweet. Any failure while fetching or converting is reported as a common error
 * toast instead of the dialog.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.TPDateTimeUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import twitter4j.TweetComplementaryData
import twitter4j.TweetComplementaryDataUtil
import twitter4j.v2

class ShowPollDataForDebugUseCase(private val fragment: TimelineFragment, private val accountId: AccountId) {
    private fun showDialog(datas: Array<TweetComplementaryData>) {
        val context = fragment.requireContext()
        val builder = context.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle("stats & polls")

        // Destructuring is positional, so these names follow the component order of
        // TweetComplementaryData, and reordering them would mislabel the counts.
        for ((tweetId, retweetCount, replyCount, likeCount, quoteCount, poll) in datas) {
            var text = "id=" + tweetId
            text += "\n RT=" + retweetCount +
                    ", reply=" + replyCount +
                    ", like=" + likeCount +
                    ", quote=" + quoteCount
            if (poll != null) {
                text += "\n poll (${poll.votingStatus})"
                text += "\n  " + TPDateTimeUtil.formatDateText(context, poll.endDatetime)
                text += "\n  duration=" + poll.durationMinutes + "min"
                text += poll.options.joinToString("") { (position, label, votes) -> "\n ($position) $label ($votes)" }
            }

            // The click handler is empty, so entries only display text, and the trailing newline
            // leaves a blank line after each entry.
            builder.addMenu("$text\n") {}
        }

        builder.setAutoCloseDialog(false)
        builder.setPositiveButton(R.string.common_ok)
        builder.show()
    }

    fun show() {
        // The context is taken before launching so the catch block has one for the toast without
        // calling requireContext again.
        val context = fragment.requireContext()
        fragment.coroutineTarget.launch {
            try {
                val tweetComplementaryDataArray = withContext(Dispatchers.IO) {
                    val twitter = Twitter4JUtil.getTwitterInstance(accountId)
                    val ids = mutableListOf<Long>()
                    run breaking@{
                        fragment.viewModel.mStatusList.forEach {
                            if (it.type == ListData.Type.STATUS) {
                                ids.add(it.id)
                            }
                            // The size is checked after each add, so collection stops once 100 ids
                            // are held; with 150 status rows, only the first 100 are requested.
                            // Non-status rows are skipped and do not count.
                            if (ids.size >= 100) {
                                return@breaking
                            }
                        }
                    }
                    twitter.v2.getTweets(ids.toLongArray(), expansions = "attachments.poll_ids")
                }

                val dataArray = TweetComplementaryDataUtil.toTweetComplementaryDataArray(tweetComplementaryDataArray)
                // The converted collection is read by index through keyAt, then sorted so that
                // larger tweet ids come first.
                val datas = (0 until dataArray.size()).map { dataArray.get(dataArray.keyAt(it)) }.sortedByDescending { it.tweetId }.toTypedArray()

                showDialog(datas)
            } catch (e: Throwable) {
                CoroutineUtil.showCommonTwitterErrorMessageToast(context, e)
            }
        }
    }
}
