/*
 * Shows a dialog of a status's poll options with emoji rendered as image spans, then submits the
 * chosen option indexes as a vote from the tab's account. showSelectionDialog builds the dialog,
 * and its OK button passes a non-empty selection to startVote. startVote launches a coroutine that
 * runs doVoteAsync, which calls doVote on the IO dispatcher inside the fragment's network-loading
 * wrapper. On success it shows a confirmation and schedules a status reload; on failure it shows
 * the common error message. The unread-count update fires after either outcome.
 */
package com.fennoria.pf_mst_timeline_fragment_impl.presenter

import android.text.SpannableStringBuilder
import androidx.appcompat.app.AlertDialog
import com.fennoria.core.ui.EmojiImageGetterWithRedrawLogic
import com.fennoria.core.util.CoreEmojiUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.pf_mst_timeline_fragment_impl.MstTimelineFragment
import com.fennoria.pf_mst_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.shared_core.util.safeGetContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import mastodon4j.MastodonClient
import mastodon4j.api.entity.Poll
import mastodon4j.api.entity.Status
import mastodon4j.api.exception.MastodonException

class VoteToPollPresenter(private val f: MstTimelineFragment) {
    private val logger = f.logger

    @Throws(MastodonException::class)
    suspend fun doVote(client: MastodonClient, pollId: Long, checkedIndexes: List<Int>): Poll {
        // The request runs inside withProfile under these two labels, and the Poll returned by the
        // block becomes this method's result.
        return f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile("/m/vote", "postPollsVotes") {
            client.statuses.postPollsVotes(pollId, checkedIndexes).execute()
        }
    }

    private suspend fun doVoteAsync(win: AccountIdWIN, status: Status, poll: Poll, checkedIndexes: List<Int>): Poll {
        logger.dd("start")
        @Suppress("TooGenericExceptionCaught")
        try {
            // The client is looked up inside the IO block, so building it and sending the request
            // both stay off the main thread.
            val response = FragmentCoroutineUtil.networkLoading(f) {
                withContext(Dispatchers.IO) {
                    val client = Mastodon4jUtil.getMastodonClient(win, logger)
                    doVote(client, poll.id, checkedIndexes)
                }
            }

            logger.dd("done, start after logic")
            // yield lets a cancelled coroutine stop here before the caller goes on to UI work with
            // the response.
            yield()
            return response
        } catch (e: MastodonException) {
            logger.w(e)
            yield()
            throw e
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            throw e
        }
    }

    private fun startVote(status: Status, poll: Poll, checkedIndexes: List<Int>) {
        f.coroutineTarget.launch {
            // win is read once and used for both the vote and the confirmation message, while the
            // reload below reads f.tabAccountIdWIN again.
            val win = f.tabAccountIdWIN

            @Suppress("TooGenericExceptionCaught", "SwallowedException")
            try {
                doVoteAsync(win, status, poll, checkedIndexes)
                f.mainActivityViewModel.showSnackbarOrToastWithAccountId(win, R.string.voted)

                val postProcessor = MstFragmentReloadTootPresenter(f)
                postProcessor.startReloadStatusAfterDelaying(status, f.tabAccountIdWIN)
            } catch (e: Throwable) {
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
            }

            // update notifications count
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    fun showSelectionDialog(status: Status) {
        // optionsとエモジの準備
        val poll = status.poll
        if (poll == null) {
            logger.ee("no polls")
            return
        }
        val helper = EmojiImageGetterWithRedrawLogic(f.requireActivity()) {}

        // options
        val activityContext = safeGetContext(f) ?: return
        // The resulting array keeps the order of poll.options, so a dialog index is also the
        // option index sent in the vote.
        val options = poll.options.map { option ->
            val spannableStringBuilder = SpannableStringBuilder(option.title)
            CoreEmojiUtil.replaceEmojiShortCodeToImageSpan(
                spannableStringBuilder,
                f.emojiHelper,
                helper,
                poll.emojis,
            )
            CoreEmojiUtil.replaceEmojiToTwitterEmojiImageSpanIfEnabled(spannableStringBuilder, f.emojiHelper, helper)
            spannableStringBuilder
        }.toTypedArray()
        val builder = AlertDialog.Builder(activityContext)
        // One flag per option, written by the choice listeners and read by the OK handler.
        val checked = BooleanArray(poll.options.size)
        builder.setTitle(R.string.choose_where_to_vote)

        if (poll.multiple) {
            builder.setMultiChoiceItems(options, null) { _, index, isChecked ->
                checked[index] = isChecked
            }
        } else {
            // -1 starts with nothing selected. Each pick clears every flag before setting one, so
            // picking index 2 and then index 0 leaves only index 0 true.
            builder.setSingleChoiceItems(options, -1) { _, which ->
                checked.fill(false)
                checked[which] = true
            }
        }
        builder
            .setPositiveButton(R.string.common_ok) { _, _ ->
                val checkedIndexes = checked.indices.filter { checked[it] }
                logger.dd("checked: " + checked.joinToString())
                logger.dd("checkedIndexes: " + checkedIndexes.joinToString())
                // Pressing OK with nothing chosen only logs a warning, and the dialog closes
                // without voting.
                if (checkedIndexes.isEmpty()) {
                    logger.ww("no checked")
                } else {
                    startVote(status, poll, checkedIndexes)
                }
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }
}
