/*
 * Helpers shared by timeline fragments. They show dialogs with the account icon attached, and pull
 * the status, direct message or entity-bearing object out of a ListData row. They also swap a row
 * in a status list for a refreshed Twitter or Mastodon status, and detach the fast scroller's
 * observer from an adapter. The replace helpers find an index by predicate, then build a fresh row
 * that keeps the old id and indent level, so the row's position and nesting are preserved.
 */
package com.fennoria.timeline_fragment_impl.util

import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.db_api.listdata.DMEventListData
import com.fennoria.db_api.listdata.DMEventThreadData
import com.fennoria.db_api.listdata.DMEventThreadListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.ListData.Type
import com.fennoria.db_api.listdata.MstStatusListData
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.db_api.listdata.UserListData
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.TPDialogUtil
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.timeline_fragment_impl.R
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger
import twitter4j.DirectMessage
import twitter4j.EntitySupport
import twitter4j.Status
import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller
import java.util.LinkedList

internal object FragmentUtil {
    fun createDialogAndShowDialogWithUserIcon(
        ab: IconAlertDialogBuilder,
        screenNameWIN: ScreenNameWIN,
        f: Fragment
    ) {
        // The dialog is created first so its underlying AlertDialog exists to receive the icon.
        // The icon is set with a delay bound to the fragment's lifecycleScope, and show() does not
        // wait for it.
        val iconAlertDialog = ab.create()
        TPDialogUtil.setAccountIconWithDelay(iconAlertDialog.getAlertDialog(), f.requireContext(), f.lifecycleScope, screenNameWIN)
        iconAlertDialog.show()
    }

    fun createDialogAndShowDialogWithUserIcon(
        ab: MyAlertDialog.Builder,
        screenNameWIN: ScreenNameWIN,
        f: Fragment
    ) {
        val dialog = ab.create()
        TPDialogUtil.setAccountIconWithDelay(dialog, f.requireContext(), f.lifecycleScope, screenNameWIN)
        dialog.show()
    }


    /**
     * Returns the retweeted status for a retweet, or the status itself otherwise. It returns null
     * for a null row, a non-status row, or a status row whose status is null.
     */
    fun getActualStatusFromListData(data: ListData?): Status? {
        if (data != null && data.type == Type.STATUS) {
            val status = data.castAs(StatusListData::class.java).status
            return status?.getRetweetedStatusOrStatus()
        } else {
            return null
        }
    }

    /**
     * The casts follow the type tag, so a row whose class disagrees with its type throws
     * ClassCastException. Every other type, including STATUS, yields null.
     */
    fun getDirectMessageFromListData(data: ListData): DirectMessage? {
        return when (data.type) {
            Type.DM_EVENT ->
                (data as DMEventListData).dmEvent
            Type.DM_EVENT_THREAD_DATA ->
                (data as DMEventThreadData).dm
            Type.DM_EVENT_THREAD_LIST ->
                (data as DMEventThreadListData).dm
            else ->
                null
        }
    }

    /**
     * A USER row yields the user's latest status, which may be null. RETWEETER yields null. Every
     * other type falls through to getDirectMessageFromListData.
     */
    fun getEntitySupportFromListData(data: ListData): EntitySupport? {
        return when (data.type) {
            // ステータスか
            Type.STATUS -> {
                // ステータスからRTTか、あるいはステータス
                val status = (data as StatusListData).status ?: return null
                status.getRetweetedStatusOrStatus()
            }

            // ユーザか
            Type.USER -> {
                (data as UserListData).user.status
            }

            Type.RETWEETER -> null
            else ->
                // DMか？
                getDirectMessageFromListData(data)
        }
    }

    fun replaceMstStatus(
        statusList: LinkedList<ListData>,
        predicate: (ListData) -> Boolean,
        result: mastodon4j.api.entity.Status
    ) {
        // Only the first matching row is replaced. When nothing matches, the list is left
        // unchanged.
        val indexOfItem = statusList.indexOfFirst(predicate)
        if (indexOfItem != -1) {
            replaceMstStatusAt(statusList, indexOfItem, result)
        }
    }

    fun replaceStatus(statusList: LinkedList<ListData>, predicate: (ListData) -> Boolean, result: twitter4j.Status) {
        val indexOfItem = statusList.indexOfFirst(predicate)
        if (indexOfItem != -1) {
            replaceStatusAt(statusList, indexOfItem, result)
        }
    }

    fun replaceMstStatusAt(statusList: LinkedList<ListData>, indexOfItem: Int, resultStatus: mastodon4j.api.entity.Status) {
        val oldItem = statusList[indexOfItem]
        // The new Mastodon row keeps only the old row's id and indent level. No pinned flag is
        // copied here.
        val newItem = MstStatusListData(oldItem.id, resultStatus)
        newItem.indentLevel = oldItem.indentLevel
        statusList[indexOfItem] = newItem
    }

    fun replaceStatusAt(statusList: LinkedList<ListData>, indexOfItem: Int, resultStatus: twitter4j.Status) {
        val oldItem = statusList[indexOfItem]
        val newItem = StatusListData(oldItem.id, resultStatus)
        newItem.indentLevel = oldItem.indentLevel
        // The pinned flag survives only when the old row was a StatusListData; otherwise the new
        // row is unpinned.
        newItem.pinnedTweet = (oldItem as? StatusListData)?.pinnedTweet ?: false
        statusList[indexOfItem] = newItem
    }

    fun unregisterFastScroller(
        listAdapter: RecyclerView.Adapter<*>?,
        rootView: View?,
        logger: MyLogger
    ) {
        // 登録されていない dataObserver を unregister すると例外が発生するため、その場合は無視する
        if (listAdapter == null || !TPConfig.enableFastScroll.value) return
        // Without a root view the fast scroller cannot be looked up, so nothing is unregistered.
        if (rootView != null) {
            val fastScroller = rootView.findViewById<VerticalRecyclerViewFastScroller>(R.id.fast_scroller)
            try {
                listAdapter.unregisterAdapterDataObserver(fastScroller.adapterDataObserver)
            } catch (e: IllegalStateException) {
                // The failure is logged as a warning instead of being rethrown, so the caller's
                // teardown continues.
                logger.w(e)
            }
        }
    }
}
