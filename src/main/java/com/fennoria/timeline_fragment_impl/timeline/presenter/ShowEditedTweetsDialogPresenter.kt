/*
 * Shows a dialog listing the fetched versions of an edited tweet. showEditedTweetsDialog checks
 * and sorts the edit ids, then, in the fragment's view lifecycle scope, loads rows through
 * loadEditedTweets and builds a timeline adapter whose row taps go to onClick and long presses to
 * onLongClick. It then shows the dialog and resizes it with adjustDialogSize. Logger, activity,
 * account and helper presenters all come from the TimelineFragment passed in.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import android.content.Context
import android.view.LayoutInflater
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.core.presenter.OpenOfficialAppPresenter
import com.fennoria.core.repository.MultiStatusRepository
import com.fennoria.core.ui.EmojiImageGetterForRowAdapter
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.SimpleLabelListData
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.Theme
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.shared_core.util.TwitterUrlUtil
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_renderer_api.TimelineAdapter
import com.fennoria.timeline_renderer_api.TimelineAdapterConfig
import com.fennoria.timeline_renderer_api.TimelineAdapterProvider
import jp.quasatro.util.DisplayUtil
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import twitter4j.Status
import twitter4j.editControl
import twitter4j.initialTweetId
import java.util.LinkedList

class ShowEditedTweetsDialogPresenter(private val f: TimelineFragment) : KoinComponent {
    private val timelineAdapterProvider by inject<TimelineAdapterProvider>()

    private val logger = f.logger
    /**
     * requireActivity runs at construction, so the presenter must be created while the fragment is
     * attached, or it throws IllegalStateException.
     */
    private val activity = f.requireActivity()

    fun showEditedTweetsDialog(status: Status) {
        val editTweetIds = status.editControl?.editTweetIds
        // Stops when there is no edit control, only one id (nothing was edited), or initialTweetId
        // is -1.
        if (editTweetIds == null || editTweetIds.size <= 1 || status.initialTweetId == -1L) {
            logger.ee("編集履歴がないので終了")
            return
        }
        // Sorts the ids ascending in place before they reach the repository.
        editTweetIds.sort()

        val builder = createIconAlertDialogBuilderFromIconProvider(activity)

        builder.setTitle(R.string.edited_tweet)

        // 編集履歴のツイートを読み込んで表示する
        val accountId = f.tabAccountId
        val lifecycleScope = f.viewLifecycleOwner.lifecycleScope
        // Tied to the view lifecycle, so if the fragment's view is destroyed during loading, the
        // coroutine is cancelled and no dialog appears.
        lifecycleScope.launch {
            val rows = loadEditedTweets(editTweetIds, accountId)

            // レイアウト構築
            val vi = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Inflated with no parent because the dialog becomes the view's owner through setView.
            val layoutView = vi.inflate(R.layout.dialog_edited_tweets, null)
            val listView: RecyclerView = layoutView.findViewById(R.id.list)
            RecyclerViewUtil.setupRecyclerView(listView, activity)

            // adapter
            val adapterConfig = TimelineAdapterConfig()
            // The third argument of each row callback is ignored. Picture taps open the media of
            // the tapped row at the given photo index.
            adapterConfig.onRowClickListeners = (
                TimelineAdapter.OnRowClickListeners(
                    { data, position, _ -> onClick(data, position) },
                    { data, position, _ ->
                        onLongClick(
                            position, data,
                            accountId
                        )
                    },
                    onClickPicture = { _, data, position, photoIndex ->
                        logger.ii("onClickPicture: [$position][${data.type}]")
                        f.mediaUrlPresenter.openMediaOfListData(activity, data, photoIndex)
                    }
                )
            )
            adapterConfig.myUserId = accountId
            // Mute filtering and the edit-history marker are both turned off for rows shown in
            // this dialog.
            adapterConfig.enableMute = false
            adapterConfig.showEditedHistoryInfo = false

            val adapter = timelineAdapterProvider.createTimelineAdapter(
                activity, null,
                accountId.withTwitterInstance,
                rows, adapterConfig, logger,
                Theme.currentTheme
            )
            // Set only after the adapter exists, because the getter is built from it.
            adapterConfig.mImageGetter = EmojiImageGetterForRowAdapter(activity, adapter)

            listView.adapter = adapter

            builder.setView(layoutView)

            builder.setPositiveButton(R.string.common_ok) {
            }

            val dialog = builder.create()
            // Resized after show, since the dialog window's layout is applied when it is shown.
            dialog.show()

            // ダイアログサイズ調整
            adjustDialogSize(dialog)
        }
    }

    private fun adjustDialogSize(dialog: IconAlertDialog) {
        val size = DisplayUtil.getApplicationAreaSize(activity)
        val width = size.x
        // Full app-area width and 95% of its height; for example, a 1080x2000 area gives
        // 1080x1900.
        val height = (size.y * 0.95).toInt()
        dialog.window?.setLayout(width, height)
    }

    /**
     * Fetches the statuses for the ids and turns them into rows: a "latest" label plus the first
     * status, then, if there are two or more, a "version history" label plus the rest. For
     * example, three statuses give five rows, one gives two, and none gives an empty list.
     */
    private suspend fun loadEditedTweets(
        editTweetIds: LongArray,
        accountId: AccountId
    ): LinkedList<ListData> {
        logger.dd("editTweetIds: ${editTweetIds.joinToString()}")
        val repo = MultiStatusRepository(logger)
        val statuses = repo.getAsync(editTweetIds.toTypedArray(), accountId)

        val rows = mutableListOf<ListData>()
        if (statuses.isNotEmpty()) {
            val latestTweet = statuses[0]
            // Both labels use the first status's user id as their key, or -1 when it has no user.
            val sectionTerms = latestTweet.user?.id ?: -1L
            rows.add(SimpleLabelListData(f.getString(R.string.latest_tweet), sectionTerms))
            rows.add(StatusListData(latestTweet))
            if (statuses.size >= 2) {
                rows.add(SimpleLabelListData(f.getString(R.string.version_history), sectionTerms))
                for (i in 1 until statuses.size) {
                    rows.add(StatusListData(statuses[i]))
                }
            }
        }
        logger.dd("result[${rows.size}]")
        // Copied into a LinkedList, the type the adapter is given.
        return LinkedList(rows)
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // 指定位置の項目がクリックされたときの処理
    fun onClick(data: ListData, position: Int) {
        // Only status rows react to taps; label rows fall through to the log.
        val dataType = data.type
        when (dataType) {
            ListData.Type.STATUS -> {
                // A status row with no status does nothing.
                val status = data.castAs(StatusListData::class.java).status ?: return
                // The menu receives both the row's status and the retweeted original, with the
                // owner taken from the original.
                val actualStatus = status.getRetweetedStatusOrStatus()
                val owner = actualStatus.user
                ShowTweetClickMenuPresenter(f, ShowTweetClickMenuPresenter.OwnerType.EditedTweetsDialog)
                    .show(status, actualStatus, owner)
            }
            else -> {
                logger.dd("不明な種別なので処理なし position[$position]")
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // 指定位置の項目が長押しされたときの処理
    fun onLongClick(
        position: Int,
        data: ListData,
        accountId: AccountId
    ): Boolean {
        // Returns true for status rows to mark the long press as handled, false for any other row.
        logger.ii("onLongClick: [$position][${data.type}]")
        when (data.type) {
            ListData.Type.STATUS -> {
                // In restricted mode the tweet is opened in the official app after confirmation,
                // using a status URL built from the row id.
                if (f.mainActivityViewModel.isSearchEditionOrUserTimelineRestricted()) {
                    // 公式クライアントで開く
                    val statusId = data.id
                    OpenOfficialAppPresenter(f.requireActivity(), logger).openTwitterAppWithConfirm(TwitterUrlUtil.makeStatusUrl(statusId, "dummy"))
                } else {
                    val intent = f.activityProvider.createMainActivityIntentForTweet(activity, accountId, data.id)
                    // Does nothing if the fragment has no such activity or launcher.
                    f.fennoRiaActivity?.timelineLauncher?.launch(intent)
                }
                return true
            }
            else -> {
            }
        }
        return false
    }
}
