/*
 * Builds debug dialogs for a timeline pager fragment: one for non-tweet list items, one with
 * actions for a tweet, and one for a direct message. The tweet actions go to private helpers. Some
 * launch coroutines on the fragment's scopes to fetch or dump data off the main thread. Others
 * change the TimelineFragment view model's status list, loaded-id set and stored tab records, then
 * ask it to redraw. The first two dialogs return without showing anything when the fragment has no
 * activity, and several tweet items only appear when the fragment is a TimelineFragment.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import android.widget.Toast
import com.fennoria.core.util.LinkAreaDelegate
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.QueryListData
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.domain.DeckType
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.asMainOkHttpClientProvider
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.shared_core.util.retweetedStatusOrStatus
import com.fennoria.shared_core.util.safeGetContext
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.usecase.JsonDumpForDebugUseCase
import com.fennoria.timeline_fragment_impl.timeline.usecase.JsonDumpUtil
import com.fennoria.timeline_fragment_impl.timeline.usecase.JsonDumpV2ForDebugUseCase
import com.fennoria.timeline_fragment_impl.timeline.usecase.ShowPollDataForDebugUseCase
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog
import jp.quasatro.util.toCommaSeparatedString
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import twitter4j.DirectMessage
import twitter4j.Status
import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.v2

class ShowTweetDebugMenuPresenter(private val pagerFragment: PagerFragmentImpl) {

    /**
     * Every entry gets an empty action, so this dialog only displays values; the record data line
     * is added only when the item is a QueryListData.
     */
    fun showNonStatusDebugMenu(data: ListData) {
        val activity = pagerFragment.activity ?: return
        val alertBuilder = createIconAlertDialogBuilderFromIconProvider(activity)

        alertBuilder.addMenu("id:" + data.id.toCommaSeparatedString, TPIcons.debugInfo) {}
        alertBuilder.addMenu("ListData.Type:[${data.type}]", TPIcons.debugInfo) {}
        alertBuilder.addMenu("ListData.toString:[$data]", TPIcons.debugInfo) {}
        if (data is QueryListData) {
            alertBuilder.addMenu("ListData.recordData:[${data.recordData}]", TPIcons.debugInfo) {}
        }

        alertBuilder.setPositiveButton(R.string.common_ok)
        alertBuilder.show()
    }

    /**
     * Items appear in the order they are added here, so moving a block reorders the dialog.
     */
    fun showDebugMenu(data: Status) {
        val activity = pagerFragment.activity ?: return

        val alertBuilder = createIconAlertDialogBuilderFromIconProvider(activity)

        alertBuilder.setTitle("Debug")

        // conversation_id で検索
        alertBuilder.addMenu("conversation_id で検索する") {
            showConversationSearchFragment(data)
        }

        // JSONダンプ
        alertBuilder.addMenu("JSONダンプ(tweet) [v2]") {
            val v2usecase = JsonDumpV2ForDebugUseCase(pagerFragment, pagerFragment.tabAccountId)
            v2usecase.dump(data.id)
        }
        alertBuilder.addMenu("JSONダンプ(tweet) [v1.1]") {
            // Passing false with an empty message makes this a dump without the debug mail.
            dumpJsonForDebug(data.id, JsonDumpForDebugUseCase.Type.Tweet, false, "")
        }
        alertBuilder.addMenu("JSONダンプ(tweet)+デバッグメール送信") {
            // If the author is null the message reads "user[null]".
            val mailMessage = "json data, id[${data.id}], user[${data.user?.screenName}]"
            dumpJsonForDebug(data.id, JsonDumpForDebugUseCase.Type.Tweet, true, mailMessage)
        }

        // JSONダンプ(profile)
        val profiles = ArrayList<Pair<Long, String>>()
        val user = data.user
        if (user != null) {
            profiles.add(Pair(user.id, user.screenName))
        }
        // The author's entry comes first, then one per mention in entity order. Duplicates are
        // kept, so a tweet mentioning its own author gives two profile entries with the same id.
        profiles.addAll(data.userMentionEntities.map { Pair(it.id, it.screenName) })
        profiles.forEach { profile ->
            alertBuilder.addMenu("JSONダンプ(profile) @" + profile.second) {
                dumpJsonForDebug(profile.first, JsonDumpForDebugUseCase.Type.Profile, false, "")
            }
        }

        // 投票データ見に行くメニュー
        if (pagerFragment is TimelineFragment) {
            alertBuilder.addMenu("v2 API で投票データを探す") {
                ShowPollDataForDebugUseCase(pagerFragment, pagerFragment.tabAccountId).show()
            }
        }

        // 物理レコード削除ボタン（デバッグ用）
        alertBuilder.addMenu("物理レコード削除") {
            deleteDataRecordForDebug(data)
        }

        // 強制再描画ボタン
        if (pagerFragment is TimelineFragment) {
            // Link data is read from the retweeted tweet when there is one. The label shows
            // stat[1] or stat[0] and the image URL length, which prints as "null" when there is no
            // link data.
            val status = data.retweetedStatusOrStatus
            val linkComplementaryData = LinkAreaDelegate.getFirstLinkComplementaryData(status)
            alertBuilder.addMenu("この行の再描画: stat[${if (linkComplementaryData != null) 1 else 0}], url[${linkComplementaryData?.imageUrl?.length}]") {
                forceRenderItem(pagerFragment, data)
            }
        }

        alertBuilder.setPositiveButton(R.string.common_ok)
        val alertDialog = alertBuilder.create()
        alertDialog.show()
    }

    /**
     * The steps run in order: remove the row and its id, delete the stored record, recompute the
     * last-loaded time from the new head, redraw, and clear the HTTP cache. If the tweet is not in
     * the list, only the removal is skipped and the later steps still run.
     */
    private fun deleteDataRecordForDebug(status: Status) {
        val fennoRiaActivity = pagerFragment.fennoRiaActivity ?: return
        val frag = pagerFragment
        if (frag !is TimelineFragment) {
            return
        }

        // リストから削除
        val targetListItem = frag.viewModel.mStatusList.find { it.id == status.id }
        if (targetListItem != null) {
            frag.viewModel.mStatusList.remove(targetListItem)
            frag.viewModel.mLoadedIdSet.remove(status.id)
            val recordId = targetListItem.recordId
            // A recordId of -1 means the row has no stored record, so only the in-memory copies
            // are removed.
            if (recordId != -1L) {
                fennoRiaActivity.tabDataStore.deleteTabRecord(recordId)
            }
            MyLog.d("deleteDataRecordForDebug: deleted")
        }

        // mLastLoadedTime を削除後リスト先頭の時刻に更新する
        val firstItem = frag.viewModel.mStatusList.firstOrNull()?.castAs(StatusListData::class.java)
        val statuses = firstItem?.status
        if (statuses != null) {
            pagerFragment.pagerFragmentViewModel.setLastLoadedTime(statuses.createdAt.time)
            // The elapsed seconds are divided by 60 so the log shows minutes.
            MyLog.d("deleteDataRecordForDebug: mLastLoadedTime updated (elapsed:${pagerFragment.pagerFragmentViewModel.getElapsedSecSinceLastLoaded() / 60}min)")
        }

        // 画面再描画
        frag.viewModel.notifyListDataChanged()

        // This evicts the whole shared OkHttp cache, not only the entries for this tweet.
        pagerFragment.requireContext().asMainOkHttpClientProvider().provideOkHttpClient.cache?.evictAll()

    }

    private fun showConversationSearchFragment(data: Status) {
        val status = data.retweetedStatusOrStatus

        // The lookup runs on the IO dispatcher and the toast or navigation runs back in the
        // lifecycle scope. A TwitterException becomes null and shows the failure toast; other
        // exceptions are not caught here.
        pagerFragment.lifecycleScope.launch {
            val context = pagerFragment.requireContext()

            val conversationId = withContext(Dispatchers.IO){
                try {
                    val twitter = Twitter4JUtil.getTwitterInstance(pagerFragment.tabAccountId)
                    getConversationId(status.id, twitter)
                } catch (e: TwitterException) {
                    MyLog.e(e)
                    null
                }
            }

            if (conversationId == null) {
                Toast.makeText(context, "conversation_id 取得失敗", Toast.LENGTH_SHORT).show()
            } else {
                // conversation_id から search クエリを作成
                val screenName = status.user?.screenName
                // For example, conversation id 123 and screen name alice give "conversation_id:123
                // to:alice OR from:alice". A null screen name is written as the text "null".
                val query = "conversation_id:$conversationId to:$screenName OR from:$screenName"
                val intent = pagerFragment.activityProvider.createMainActivityIntent(
                    context,
                    DeckType.SEARCH,
                    pagerFragment.tabAccountId
                )
                // The query is handed to the search deck under the "TARGET_DATA" extra.
                intent.putExtra("TARGET_DATA", query)
                pagerFragment.startActivity(intent)

                // The current dialog is closed only on success; after a failure it stays open next
                // to the toast.
                pagerFragment.safeCloseCurrentDialog()
            }
        }
    }

    private fun dumpJsonForDebug(targetId: Long, type: JsonDumpForDebugUseCase.Type, sendDebugMail: Boolean, mailMessage: String) {
        // The context is fetched only after the dump finishes, because the fragment may have
        // detached while it ran. In that case the result is dropped.
        pagerFragment.coroutineTarget.launch {
            // ダンプ取得
            val usecase = JsonDumpForDebugUseCase(pagerFragment, targetId, type, pagerFragment.rawDataRepository)
            val jsonString = usecase.dumpAsync()

            val context = pagerFragment.safeGetContext() ?: return@launch
            // The dump is written as "output_v1.json", and the flag decides whether it is also
            // mailed with the message.
            JsonDumpUtil.doDump(jsonString, context, pagerFragment, targetId, sendDebugMail, mailMessage, "output_v1.json")
        }
    }

    /**
     * Labels and actions are kept in two parallel lists, so the same index pairs a label with its
     * action. Add both together or the tap goes to the wrong action.
     */
    fun showDebugMenuForDM(dm: DirectMessage) {
        val alertBuilder = MyAlertDialog.Builder(pagerFragment.activity)

        alertBuilder.setTitle("Debug")

        val items = mutableListOf<CharSequence>()
        val actions = mutableListOf<Runnable>()

        items.add("JSONダンプ")
        actions.add(Runnable {
            dumpJsonForDebug(dm.id, JsonDumpForDebugUseCase.Type.DM_EVENT, false, "")
        })

        items.add("JSONダンプ+デバッグメール送信")
        actions.add(Runnable {
            val mailMessage = "json data, id[${dm.id}], from[${dm.senderId}] to[${dm.recipientId}]"
            dumpJsonForDebug(dm.id, JsonDumpForDebugUseCase.Type.DM_EVENT, true, mailMessage)
        })

        alertBuilder.setItems(items.toTypedArray()) { _, which ->
            if (which < actions.size) {
                actions[which].run()
            }
        }

        alertBuilder.setPositiveButton(R.string.common_ok, null)
        val alertDialog = alertBuilder.create()
        alertDialog.show()
    }

    /**
     * The row is found by tweet id and only that position is redrawn. A toast reports either the
     * missing id or the index that was redrawn.
     */
    private fun forceRenderItem(frag: TimelineFragment, status: Status) {
        // リスト上のアイテムを特定
        val index = frag.viewModel.mStatusList
            .indexOfFirst { it.id == status.id }
        if (index == -1) {
            frag.fennoRiaActivity?.showSnackbarOrToast(null, "インデックス不明[${status.id}]")
        } else {
            // 対象row更新
            frag.viewModel.notifyListDataChanged(index)
            frag.fennoRiaActivity?.showSnackbarOrToast(null, "再描画しました[${index}]")
        }
    }

    /**
     * This asks for only the conversation_id field of the one tweet and returns the first result's
     * value. It returns null when the response holds no tweets. It makes a network call, so it
     * must run off the main thread, as it does here on the IO dispatcher.
     */
    private fun getConversationId(statusId: Long, twitter: Twitter): Long? {
        // v2 API で conversation_id を取得する
        val responseV2 = twitter.v2.getTweets(longArrayOf(statusId),
            null,null,null, "conversation_id", null, "")
        if (responseV2.tweets.isEmpty()) {
            MyLog.ww("conversation_id 取得失敗(ツイートなし)")
            return null
        }
        return responseV2.tweets[0].conversationId
    }
}
