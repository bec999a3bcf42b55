/*
 * Appends a Mastodon poll to a SpannableStringBuilder as styled text. Each option gets a line with
 * a checked or empty check icon and its title. Once the poll has expired or the user has voted,
 * each option also gets a bar image scaled against the most-voted option, then its rounded
 * percentage and raw count. A small spacer and a total-votes line with an expiry or final-results
 * note close the block. The parent renderer then turns the poll's custom emoji into images.
 */
package com.fennoria.timeline_renderer_impl

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import com.fennoria.core.util.iconicFontDrawableIcon
import com.fennoria.domain.FontSize
import com.fennoria.domain.Theme
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.shared_core.ui.PollsBarDrawable
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.shared_core.util.appendWith
import com.fennoria.shared_core.util.TPDateTimeUtil
import g3.RefreshIcon
import jp.quasatro.util.TkUtil
import mastodon4j.api.entity.Poll
import java.util.Date
import kotlin.math.roundToInt

class MastodonPollsRenderer(private val parentRenderer: TimelineRenderer) {
    fun appendPollsAsText(
        context: Context, ssb: SpannableStringBuilder, poll: Poll, theme: Theme, emojiHelper: EmojiHelper,
        imageSizeForEmoji: Int, cursorTextSizeRate: Float) {
        // A first pass totals the votes and finds the highest count, because the second pass needs
        // both for bars and percentages; null counts are treated as zero.
        var sum = 0
        var max = 0
        for (option in poll.options) {
            val v = option.votesCount ?: 0
            sum += v
            max = maxOf(max, v)
        }
        poll.options.forEachIndexed { index, option ->
            val iconRefreshIcon: RefreshIcon = if (poll.voted && poll.ownVotes.contains(index)) {
                RefreshIcon.CHECK
            } else {
                RefreshIcon.CHECK_EMPTY
            }
            ssb.appendWith(" ").iconicFontDrawableIcon(context, iconRefreshIcon, theme.urlColor, 1.8f * FontSize.listDateSize, emojiHelper, -0.05f)
            ssb.appendWith(" " + option.title).foregroundColor(theme.urlColor)
            ssb.append("\n")

            val votesCount = option.votesCount
            if ((poll.expired || poll.voted) && votesCount != null) {
                val before = ssb.length
                ssb.append(" ")
                // The subtraction applies after the division, so the width shrinks by 80sp in
                // pixels times cursorTextSizeRate/14; with a rate of 14 the full 80sp is removed.
                val maxLength = imageSizeForEmoji.toFloat() - TkUtil.spToPixel(context, 80f) * cursorTextSizeRate / 14.0f
                // Bars are relative to the leading option, not the total, so the top option gets
                // the full width; max of 0 yields a zero-width bar instead of dividing by zero.
                val imgWidthRate = if (max == 0) 0.0f else votesCount.toFloat() / max.toFloat()
                val drawable = PollsBarDrawable(theme.urlColor.value)
                drawable.setBounds(0, 0, (maxLength * imgWidthRate).toInt(), TkUtil.dipToPixel(context, 16))
                // The span covers only the single space appended above, so the drawable replaces
                // that character.
                ssb.setSpan(ImageSpan(drawable), before, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                // The percentage of all votes is rounded; for example, 1 of 3 votes gives 33.33
                // and shows 33%. The sum check avoids dividing by zero.
                val percent = if (sum < 1) {
                    0
                } else {
                    (votesCount * 100.0 / sum).roundToInt()
                }
                ssb.appendWith(" $percent%").relativeSize(0.9f)
                ssb.appendWith(" ($votesCount)").relativeSize(0.7f)
                ssb.append("\n")
            }
        }
        ssb.appendWith("\n").relativeSize(0.2f)
        val votesText = context.getString(R.string.votes, sum)
        val timeInfo = if (poll.expired) {
            "・" + context.getString(R.string.polls_final_results)
        } else if (poll.expiresAt != null) {
            // An expiry string that fails to parse falls back to the current time.
            val untilDate = Mastodon4jUtil.parseDate(poll.expiresAt ?: "") ?: Date()
            val finalResultsDateText = TPDateTimeUtil.formatDateText(context, untilDate)
            "・" + context.getString(R.string.polls_until, finalResultsDateText)
        } else {
            ""
        }
        ssb.appendWith(votesText + timeInfo + "\n")
            .absoluteSize(context, 1.0f * FontSize.listDateSize)
            .foregroundColor(theme.dateTextColor)
        // This runs after all text is appended, so emoji in option titles are included.
        parentRenderer.prepareEmojiForMastodon(ssb, parentRenderer.config.mImageGetter, poll.emojis)
    }
}
