/*
 * Feeds a ListView from a mutable list of event logs, building or reusing one row binding per
 * getView call. Each row shows the same event icon, a title made from the event type and count,
 * and the creation time. textOf joins the same text with the log's message for copying, and remove
 * drops logs from the list and redraws.
 */
package com.fennoria.main.event_log

import android.content.Context
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.fennoria.domain.EventLog
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.toDrawable
import com.fennoria.main.R
import com.fennoria.main.databinding.LayoutEventLogListItemBinding

/**
 * The rows of the event log dialog: what happened (and how many) over when it happened.
 */
class EventLogAdapter(private val context: Context, val items: MutableList<EventLog>) : BaseAdapter() {

    override fun getCount() = items.size

    override fun getItem(position: Int): EventLog = items[position]

    /**
     * Row ids are the logs' own ids, which the list view passes to item listeners.
     */
    override fun getItemId(position: Int) = items[position].id

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is rebound instead of inflated again.
        val binding = convertView?.let { LayoutEventLogListItemBinding.bind(it) }
            ?: LayoutEventLogListItemBinding.inflate(LayoutInflater.from(context), parent, false)
        val log = items[position]
        binding.eventIcon.setImageDrawable(TPIcons.event.toDrawable(context))
        binding.text1.text = titleOf(log)
        binding.text2.text = DateFormat.format("yyyy/MM/dd kk:mm:ss", log.createdAt)
        return binding.root
    }

    fun titleOf(log: EventLog): String {
        val title = context.getString(
            when (log.type) {
                EventLog.EventType.NewReply -> R.string.event_log_message_new_reply
                EventLog.EventType.NoNewReply -> R.string.event_log_message_no_new_reply
                EventLog.EventType.NewTweets -> R.string.event_log_message_new_tweets
                EventLog.EventType.NoNewTweets -> R.string.event_log_message_no_new_tweets
                EventLog.EventType.NewTweetsFailed -> R.string.event_log_message_new_tweets_failed
            }
        )
        // A count of 3 gives "title (3)"; a count of 0 or less shows the title alone.
        return if (log.count > 0) "$title (${log.count})" else title
    }

    /**
     * What a tap copies: the row's two lines and the log's own message.
     */
    fun textOf(position: Int): String {
        val log = items[position]
        // Empty parts, such as a log with no message, are dropped so no blank line is left.
        return listOf(titleOf(log), DateFormat.format("yyyy/MM/dd kk:mm:ss", log.createdAt).toString(), log.message)
            .filter { it.isNotEmpty() }.joinToString("\n")
    }

    fun remove(logs: List<EventLog>) {
        // Removes from the list given to the constructor, matching by equals, then redraws the
        // rows.
        items.removeAll(logs)
        notifyDataSetChanged()
    }
}
