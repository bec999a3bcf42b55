/*
 * Likes or unlikes the status at the timeline's current position, with an optional confirmation
 * dialog and account choice. likeOrUnlike picks a path from the status's favorited flag. That path
 * may show a dialog, or in the search edition hand off to the official app, before startLike or
 * startUnlike runs a use case in the fragment's coroutine target. On success the in-memory status
 * list is patched when the acting account is the tab's account. About 100 ms later the status is
 * fetched again to refresh the list row and the cached like count, and an unlike also deletes the
 * row from the stored like tab.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import android.widget.Toast
import androidx.annotation.StringRes
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.AppCache
import com.fennoria.core.PaneInfoImpl
import com.fennoria.core.util.OfficialAppUtil
import com.fennoria.core.util.TPCoroutineUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.domain.TPAccount
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.FavLikeSelector
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.shared_core.util.safeGetContext
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.usecase.LikeActionUseCase
import com.fennoria.timeline_fragment_impl.timeline.usecase.UnlikeActionUseCase
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.timeline_fragment_impl.util.FragmentUtil
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import twitter4j.Status
import twitter4j.TweetComplementaryData

/**
 * All state and services come from the fragment f: its view models, repositories, scopes and
 * logger. The presenter keeps no fields of its own apart from the lazy logger.
 */
class LikePresenter(private val f: TimelineFragment) {
    /**
     * Lazy, so the fragment's logger is read on first use rather than when the presenter is built.
     */
    val logger: MyLogger by lazy { f.logger }

    fun likeOrUnlike() {
        f.logger.dd("イイネ or イイネ解除")
        val listData = f.currentPositionListItem
        // If the current row yields no status, the method does nothing.
        val status = FragmentUtil.getActualStatusFromListData(listData)
        if (status != null) {
            // The flag comes from the status held in the list item, so the choice follows what the
            // list currently shows.
            if (status.isFavorited) {
                unlikeWithConfirmDialogIfNeeded(status)
            } else {
                likeWithConfirmDialogIfNeeded(status)
            }
        }
    }

    fun likeWithConfirmDialogIfNeeded(status: Status) {
        // In the search edition the like does not go through LikeActionUseCase. Only the status id
        // is handed to OfficialAppUtil.
        if (f.mainActivityViewModel.isSearchEdition()) {
            // 警告ダイアログ表示（検索版のみ）
            confirmLikeWithOfficialAppIfNeeded {
                // イイネする（公式アプリを使う）
                val context = f.requireContext()
                OfficialAppUtil.likeTweetWithTwitterApp(context, status.id)
            }
        } else {
            // With the setting off, the like starts at once with a null account, which startLike
            // resolves to the tab's account.
            val showFavoriteConfirmDialog = TPConfig.showFavoriteConfirmDialog.value
            if (!showFavoriteConfirmDialog) {
                // 確認ダイアログなしでイイネ
                startLike(status, null)
            } else {
                val builder = MyAlertDialog.Builder(f.activity)
                builder.setMessage(FavLikeSelector.favOrLike(R.string.favorite_confirm_message_favorite))
                builder.setPositiveButton(R.string.common_yes) { _, _ ->
                    startLike(status, null)
                }
                builder.setNegativeButton(R.string.common_no, null)
                // The account-choice button is offered only when at least two accounts are
                // registered.
                if (f.accountRepository.getAccountCount() >= 2) {
                    builder.setNeutralButton(R.string.choose_account) { _, _ ->
                        showAccountListAndLike(status)
                    }
                }
                val account = f.pagerFragmentViewModel.tabAccountScreenNameWIN
                builder.setTitle("@" + account?.screenName)
                FragmentUtil.createDialogAndShowDialogWithUserIcon(builder, account!!, f)
            }
        }
    }

    /**
     * Runs proceed at once if "remember" was pressed less than a day ago, and otherwise asks
     * first. For example, a stored time 3,600,000 ms in the past gives elapsedSec 3600, which is
     * below 86400, so proceed runs without a dialog.
     */
    private fun confirmLikeWithOfficialAppIfNeeded(proceed: () -> Unit) {
        val config = TPConfig(logger)
        val lastRememberedAt = config.lastRememberedAtLikeWithOfficialApp
        val elapsedMsec = System.currentTimeMillis() - lastRememberedAt
        val elapsedSec = elapsedMsec / 1000
        logger.dd("elapsedSec[$elapsedSec]")

        // Seconds in one day, compared with elapsedSec.
        val oneday = 86400L
        if (elapsedSec < oneday) {
            logger.ii("1日以上経過していないのでそのまま実行")
            proceed()
        } else {
            val context = f.requireContext()
            val builder = createIconAlertDialogBuilderFromIconProvider(context)
            builder.setMessage(R.string.confirm_create_like_with_official_app)
            // Only OK and Remember call proceed; Cancel just closes the dialog.
            builder.setPositiveButton(R.string.ok) {
                proceed()
            }
            builder.setNegativeButton(R.string.common_cancel)
            // Stores the current time so that likes during the next 86400 seconds skip this
            // dialog.
            builder.setNeutralButton(R.string.common_remember) {
                TPConfig(logger).lastRememberedAtLikeWithOfficialApp =
                    System.currentTimeMillis()
                proceed()
            }
            val accountTWIN = f.pagerFragmentViewModel.tabAccountScreenNameWIN
            builder.setTitle("@" + accountTWIN?.stripTwitterInstance)
            FragmentUtil.createDialogAndShowDialogWithUserIcon(builder, accountTWIN!!, f)
        }
    }

    /**
     * If the activity or its use case provider is null, no dialog appears and nothing is liked.
     * The account picked in the dialog is passed to startLike.
     */
    fun showAccountListAndLike(status: Status) {
        val context = f.requireContext()
        // お気に入り作成＆アカウントリスト表示
        @StringRes val stringRes = FavLikeSelector.favOrLike(R.string.menu_create_favorite_favorite)
        val customTitle = context.getString(stringRes) + " " +
                context.getString(R.string.menu_show_account_list)
        val activity = f.fennoRiaActivity
        val mainUseCaseProvider = activity?.mainUseCaseProvider
        mainUseCaseProvider?.showAccountSelectDialog(context, f.lifecycleScope,
            f.pagerFragmentViewModel.tabAccountScreenNameWIN, customTitle = customTitle) {
            startLike(status, it)
        }
    }

    fun startLike(status: Status, account: TPAccount?) {
        // Only one job may run at a time. A second request is refused with a toast, and nothing is
        // launched.
        if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }
        f.coroutineTarget.launch {
            // A null account means the tab's account, which is the case for every call made
            // without an account choice.
            val accountId = account?.accountId ?: f.tabAccountId
            try {
                val useCase = LikeActionUseCase(f, status, accountId)
                val result = useCase.startAsync()
                when (result.type) {
                    LikeActionUseCase.ResultType.Liked -> {
                        f.mainActivityViewModel.showSnackbarOrToastWithAccountId(accountId.withTwitterInstance,
                            FavLikeSelector.favOrLike(R.string.created_favorite_message_favorite))

                        // ステータス上のイイネ状態を反映
                        if (accountId == f.tabAccountId) {
                            replaceStatus(result.updatedStatus)
                            f.viewModel.notifyListDataChanged()
                        }
                        // The status is always fetched again as the tab's account, even when
                        // another account made the like, so the row keeps the tab's view while its
                        // count refreshes.
                        startReloadStatusAfterDelaying(status, f.tabAccountId)
                    }
                    LikeActionUseCase.ResultType.AlreadyLiked -> {
                        // The dialog offers an unlike with the same account choice.
                        showAlreadyLikedDialog(status, account)
                    }
                }
            } catch (e: Throwable) {
                FragmentCoroutineUtil.showCommonTwitterErrorMessageIfFragmentAlive(f, e)
            }
            // This sits outside the try, so it runs after both success and error.
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    fun unlikeWithConfirmDialogIfNeeded(status: Status) {
        val showFavoriteConfirmDialog = TPConfig.showFavoriteConfirmDialog.value
        if (!showFavoriteConfirmDialog) {
            startUnlike(status, null)
        } else {
            val builder = MyAlertDialog.Builder(f.activity)
            // Built the same way as the like dialog, but Yes and the account choice lead to
            // startUnlike.
            builder.setMessage(FavLikeSelector.favOrLike(R.string.remove_favorite_confirm_message_favorite))
            builder.setPositiveButton(R.string.common_yes) { _, _ ->
                startUnlike(status, null)
            }
            builder.setNegativeButton(R.string.common_no, null)
            if (f.accountRepository.getAccountCount() >= 2) {
                builder.setNeutralButton(R.string.choose_account) { _, _ ->
                    showAccountListAndUnlike(status)
                }
            }
            val account = f.pagerFragmentViewModel.tabAccountScreenNameWIN
            builder.setTitle("@" + account?.stripTwitterInstance)
            FragmentUtil.createDialogAndShowDialogWithUserIcon(builder, account!!, f)
        }
    }

    private fun showAccountListAndUnlike(status: Status) {
        val context = f.requireContext()
        @StringRes val stringRes = FavLikeSelector.favOrLike(R.string.menu_remove_favorite_favorite)
        val customTitle = context.getString(stringRes) + " " +
                context.getString(R.string.menu_show_account_list)
        f.fennoRiaActivity?.mainUseCaseProvider?.showAccountSelectDialog(context, f.lifecycleScope,
            f.pagerFragmentViewModel.tabAccountScreenNameWIN, customTitle = customTitle) {
            startUnlike(status, it)
        }
    }

    /**
     * Follows startLike's shape: one job at a time, and a null account means the tab's account.
     * Here the message, redraw and reload run for every non-throwing result, not per result type.
     */
    private fun startUnlike(status: Status, account: TPAccount?) {
        if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }
        f.coroutineTarget.launch {
            val accountId = account?.accountId ?: f.tabAccountId
            try {
                val useCase = UnlikeActionUseCase(f, status, accountId)
                val result = useCase.startAsync()
                f.mainActivityViewModel.showSnackbarOrToastWithAccountId(accountId.withTwitterInstance,
                    FavLikeSelector.favOrLike(R.string.destroyed_favorite_message_favorite))

                // ステータス上のイイネ状態を反映
                if (accountId == f.tabAccountId) {
                    // On AlreadyUnliked the result's updatedStatus is not used. The original
                    // status is written back and removed from the like tab instead.
                    if (result.type == UnlikeActionUseCase.ResultType.AlreadyUnliked) {
                        // イイネ解除に成功していないので、そのまま処理する
                        replaceStatus(status)
                        removeFromLikeTab(status)
                    } else {
                        replaceStatus(result.updatedStatus)
                        removeFromLikeTab(result.updatedStatus)
                    }
                }
                // Unlike startLike, the redraw runs even when another account made the unlike.
                f.viewModel.notifyListDataChanged()
                startReloadStatusAfterDelaying(status, f.tabAccountId)
                // Placed inside the try, so it runs only when no exception was thrown.
                f.mainActivityViewModel.unreadCountUpdated.call()
            } catch (e: Throwable) {
                FragmentCoroutineUtil.showCommonTwitterErrorMessageIfFragmentAlive(f, e)
            }
        }
    }

    /**
     * Returns without a dialog when the fragment has no context. The negative button unlikes with
     * the same account argument, so a null account again means the tab's account.
     */
    private fun showAlreadyLikedDialog(status: Status, account: TPAccount?) {
        val accountId = account?.accountId ?: f.tabAccountId
        val context = safeGetContext(f) ?: return
        val builder = createIconAlertDialogBuilderFromIconProvider(context)
        builder.setMessage(FavLikeSelector.favOrLike(R.string.cannot_favorite_duplicate_status_favorite))
        @StringRes val okId = R.string.common_ok
        builder.setPositiveButton(okId)
        builder.setNegativeButton(FavLikeSelector.favOrLike(R.string.menu_remove_favorite_favorite)) {
            // お気に入り解除
            startUnlike(status, account)
        }
        // The account is looked up by its id with the instance attached, and it supplies the
        // dialog title and the user icon.
        val accountTWIN = f.accountRepository.getAccountByAccountId(accountId.withTwitterInstance)
        builder.setTitle("@" + accountTWIN?.screenNameWIN?.stripTwitterInstance)
        FragmentUtil.createDialogAndShowDialogWithUserIcon(
            builder, accountTWIN?.screenNameWIN!!, f
        )
    }

    /**
     * After a 100 ms pause in the fragment's lifecycle scope, the status is fetched for accountId.
     * The first lambda fetches it and saves it to the database, and the second patches the
     * in-memory list with the result. Nothing happens if the context is gone when the pause ends.
     */
    private fun startReloadStatusAfterDelaying(status: Status, accountId: AccountId) {
        f.lifecycleScope.launch {
            logger.dd("start")
            delay(100)
            logger.dd("waken")

            val context = safeGetContext(f) ?: return@launch
            TPCoroutineUtil.runWithTwitterInstance(
                context, logger,
                accountId, null, false,
                {
                    // ステータスを再取得する
                    val newStatus = it.showStatus(status.id)
                    f.viewModel.saveToDatabaseForReplaceAction(newStatus)
                    newStatus
                },
                { newStatus, _ ->
                    logger.dd(
                        "result : [" + status.getRetweetedStatusOrStatus().favoriteCount +
                                "] -> [" + newStatus?.getRetweetedStatusOrStatus()?.favoriteCount + "]"
                    )

                    // ステータスリストに一致するものが存在するか検索
                    val targetIndex = f.viewModel.mStatusList.indexOfFirst {
                        // Only STATUS rows with the same id match. If the row is no longer in the
                        // list, nothing is replaced or redrawn.
                        it.type == ListData.Type.STATUS && it.id == status.id
                    }
                    if (targetIndex != -1) {
                        logger.dd("found replace target: $targetIndex")

                        // ステータスリストを置き換え
                        FragmentUtil.replaceStatusAt(f.viewModel.mStatusList, targetIndex, newStatus!!)

                        // いいね数を更新
                        val targetTweetComplementaryData =
                            AppCache.sTweetComplementaryDataCache.get(status.getRetweetedStatusOrStatus().id)
                                    as TweetComplementaryData?
                        targetTweetComplementaryData?.let {
                            it.likeCount = newStatus.getRetweetedStatusOrStatus().favoriteCount
                        }

                        // リスト再描画
                        f.viewModel.notifyListDataChangedWithComplementaryRendering(listOf(targetIndex))
                    }
                }
            )
        }
    }
    
    /**
     * The view model is told first so the UI updates at once, and the stored row is deleted
     * afterwards. The delete uses the main account id, not the tab's account, and is skipped with
     * an error log if the like pane has no tab key.
     */
    private fun removeFromLikeTab(status: Status?) {
        val statusId = status!!.id

        // 即時UI反映を先に行う
        f.mainActivityViewModel.favoriteDataRemoved.value = statusId

        val accountId = f.accountProvider.mainAccountId
        val tabKey = PaneInfoImpl(PaneType.TW_LIKE).getTabKey()
        if (tabKey == null) {
            f.logger.ee("tabKey is null")
            return
        }
        val rowType = RowType.STATUS
        f.tabDataStore.deleteStatusRecord(accountId.withTwitterInstance, tabKey, statusId, rowType)
        f.logger.dd("removed status in db")
    }

    private fun replaceStatus(status: Status?) {
        val statusList = f.viewModel.mStatusList
        // Replaces the STATUS row whose id equals the given status's id.
        FragmentUtil.replaceStatus(statusList, { it.type == ListData.Type.STATUS && status != null && it.id == status.id }, status!!)
    }
}
