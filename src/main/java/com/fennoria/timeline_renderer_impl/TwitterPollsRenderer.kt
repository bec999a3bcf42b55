/*
 * Appends a twitter4j Poll to the caller's SpannableStringBuilder as styled text. Each option gets
 * a check icon and its label in the URL colour. When the poll is closed or forceShowBar is set,
 * each option also gets a bar image, a percentage and a vote count. One footer line then gives the
 * total votes and either the end time or a final-results note. The vote total and the top option's
 * count are computed once, before the loop, and every option's bar and percentage use them.
 */
package com.fennoria.timeline_renderer_impl

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan

import com.fennoria.core.util.iconicFontDrawableIcon
import com.fennoria.domain.FontSize
import com.fennoria.domain.Theme
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.shared_core.ui.PollsBarDrawable
import com.fennoria.shared_core.util.appendWith
import com.fennoria.shared_core.util.TPDateTimeUtil

import g3.RefreshIcon

import kotlin.math.roundToInt

import jp.quasatro.util.TkUtil

import twitter4j.Poll

internal object TwitterPollsRenderer {
    fun appendPollsAsText(
        context: Context,
        ssb: SpannableStringBuilder,
        poll: Poll,
        theme: Theme,
        emojiHelper: EmojiHelper,
        barMaxWidth: Int,
        textScale: Float,
        forceShowBar: Boolean,
    ) {
        val votesSum = poll.options.map { it.votes }.sum()
        // maxOrNull gives null for a poll with no options, so maxVotes falls back to 0, which the
        // bar code treats as an empty bar.
        val maxVotes = poll.options.map { it.votes }.maxOrNull() ?: 0

        for (option in poll.options) {
            // [questionが選ばれました]
            ssb.appendWith(" ")
                    .iconicFontDrawableIcon(context, RefreshIcon.CHECK, theme.urlColor, FontSize.listDateSize * 1.8f, emojiHelper)
            ssb.appendWith(" ${option.label}").foregroundColor(theme.urlColor)
            ssb.append("\n")

            // [============ 23%]
            if (poll.votingStatus == Poll.VotingStatus.CLOSED || forceShowBar) {
                // The single space appended next is the placeholder that the ImageSpan covers, so
                // the bar is drawn in place of that one character.
                val start = ssb.length
                ssb.append(" ")
                val view = TkUtil
                // Bar room is barMaxWidth minus spToPixel(80) scaled by textScale/14, which leaves
                // space for the percentage and count; at textScale 14 the whole 80 sp value is
                // taken off.
                val maxWidthDp = barMaxWidth - view.spToPixel(context, 80f) * textScale / 14f
                // Bars are sized against the leading option, not the total: with votes 3 and 1 the
                // first bar gets full width and the second a third of it, and zero votes
                // everywhere gives zero-width bars.
                val percentOfMax = if (maxVotes == 0) 0f else option.votes.toFloat() / maxVotes.toFloat()
                val drawable = PollsBarDrawable(theme.urlColor.value)
                drawable.setBounds(0, 0, (maxWidthDp * percentOfMax).toInt(), view.dipToPixel(context, 16))
                ssb.setSpan(ImageSpan(drawable), start, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // Percentages use the total instead: 3 of 4 votes rounds to 75 and 1 of 4 to 25.
                // With no votes at all, every option shows 0%. Rounded values need not add up to
                // 100.
                val percent = if (votesSum >= 1) (option.votes * 100.0 / votesSum).roundToInt() else 0
                ssb.appendWith(" $percent%").relativeSize(0.9f)
                ssb.appendWith(" (${option.votes})").relativeSize(0.7f)
                ssb.append("\n")
            }
        }

        // [7 votes・2日20:15に投票終了]
        ssb.appendWith("\n").relativeSize(0.2f)
        val votesText = context.getString(R.string.votes, votesSum)
        // A null voting status leaves remainText empty, so the footer ends right after the
        // separator.
        val remainText = when (poll.votingStatus) {
            Poll.VotingStatus.OPEN -> context.getString(R.string.polls_until, TPDateTimeUtil.formatDateText(context, poll.endDatetime))
            Poll.VotingStatus.CLOSED -> context.getString(R.string.polls_final_results)
            null -> ""
        }
        ssb.appendWith("$votesText・$remainText${"\n"}")
                .absoluteSize(context, FontSize.listDateSize * 1.0f)
                .foregroundColor(theme.dateTextColor)
    }
}
