package com.fennoria.main.event_log

import android.content.DialogInterface
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.fennoria.FennoRia
import com.fennoria.db_api.EventLogDataStore
import com.fennoria.domain.EventLog
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.toDrawable
import com.fennoria.main.R
import com.fennoria.main.databinding.LayoutEventLogDialogTitleBinding
import jp.quasatro.util.TkUtil
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

/**
 * The event log (what the interval jobs found), newest first: a tap copies a row, a long press
 * deletes it, the delete button picks several to delete, the title's icon tells what the log is.
 */
class ShowEventLogPresenter(private val tp: FennoRia) : KoinComponent {
    private val eventLogDataStore: EventLogDataStore by inject { parametersOf(tp.logger) }

    fun show() {
        val adapter = EventLogAdapter(tp, eventLogDataStore.loadAll().toMutableList())
        val title = LayoutEventLogDialogTitleBinding.inflate(tp.layoutInflater)
        title.title.setText(R.string.menu_event)
        title.infoIcon.setImageDrawable(TPIcons.debugInfo.toDrawable(tp))
        title.infoIcon.setOnClickListener(EventLogViewClickListener(this))
        val list = ListView(tp)
        list.adapter = adapter
        val dialog = AlertDialog.Builder(tp)
            .setCustomTitle(title.root)
            .setView(list)
            .setPositiveButton(R.string.common_ok, null)
            .setNeutralButton(R.string.common_delete, EventLogNeutralClickListener())
            .show()
        list.onItemClickListener = EventLogItemClickListener(this)
        list.onItemLongClickListener = EventLogItemLongClickListener(this, dialog, adapter)
        // the delete button keeps the log open: its choice dialog shows over it
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(EventLogAdapterClickListener(this, adapter))
    }

    /**
     * The listeners beside this file (EventLog*Listener) call these.
     */
    companion object {
        @JvmStatic
        fun onViewClick(presenter: ShowEventLogPresenter, view: View) {
            AlertDialog.Builder(presenter.tp)
                .setMessage(R.string.event_log_information)
                .setPositiveButton(R.string.common_ok, null)
                .show()
        }

        @JvmStatic
        fun onItemClick(presenter: ShowEventLogPresenter, parent: AdapterView<*>, view: View, position: Int, id: Long) {
            TkUtil.setTextToClipboard(presenter.tp, (parent.adapter as EventLogAdapter).textOf(position))
        }

        /**
         * Asks, then deletes the row; the log closes when no row is left.
         */
        @JvmStatic
        fun onItemLongClick(presenter: ShowEventLogPresenter, dialog: AlertDialog, adapter: EventLogAdapter, parent: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
            val log = adapter.getItem(position)
            AlertDialog.Builder(presenter.tp)
                .setTitle(R.string.event_log_delete_confirm_title)
                .setMessage(R.string.event_log_delete_confirm_message)
                .setPositiveButton(R.string.common_delete) { _, _ ->
                    presenter.eventLogDataStore.delete(listOf(log.id))
                    adapter.remove(listOf(log))
                    if (adapter.isEmpty) dialog.dismiss()
                }
                .setNegativeButton(R.string.common_cancel, EventLogNegativeClickListener())
                .show()
            return true
        }

        /**
         * The rows to delete, picked in a list of them all.
         */
        @JvmStatic
        fun onAdapterClick(presenter: ShowEventLogPresenter, adapter: EventLogAdapter, view: View) {
            val logs = adapter.items.toList()
            val checkedItems = BooleanArray(logs.size)
            AlertDialog.Builder(presenter.tp)
                .setTitle(R.string.select_items_to_delete)
                .setMultiChoiceItems(Array<CharSequence>(logs.size) { adapter.textOf(it) }, checkedItems, EventLogMultiChoiceListener())
                .setPositiveButton(R.string.common_delete, EventLogPositiveClickListener(presenter, checkedItems, { deleted: List<EventLog> -> adapter.remove(deleted) }, logs))
                .setNegativeButton(R.string.common_cancel, EventLogNegativeClickListener())
                .show()
        }

        /**
         * The dialog itself keeps the checked array that the delete button reads.
         */
        @JvmStatic
        fun onMultiChoiceClick(dialog: DialogInterface, which: Int, isChecked: Boolean) {
        }

        @JvmStatic
        fun onPositiveButtonClick(presenter: ShowEventLogPresenter, checkedItems: BooleanArray, target: Function1<List<EventLog>, Unit>, eventLogs: List<EventLog>, dialog: DialogInterface, which: Int) {
            val deleted = eventLogs.filterIndexed { i, _ -> checkedItems[i] }
            presenter.eventLogDataStore.delete(deleted.map { it.id })
            target(deleted)
        }

        /**
         * Cancel: the dialog closes by itself.
         */
        @JvmStatic
        fun onNegativeButtonClick(dialog: DialogInterface, which: Int) {
        }

        /**
         * The delete button's own click is replaced once the log is shown (see show()).
         */
        @JvmStatic
        fun onNeutralButtonClick(dialog: DialogInterface, which: Int) {
        }
    }
}
