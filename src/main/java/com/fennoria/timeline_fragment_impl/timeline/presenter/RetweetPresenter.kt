/*
 * Runs retweet and unretweet actions for a timeline fragment, from the first tap to the user
 * feedback. A retweet starts at retweetWithConfirmDialogIfNeeded. The search edition hands the
 * retweet to the official app, behind a confirmation that can be silenced for a day. Otherwise the
 * retweet is sent directly or after a confirm dialog, depending on a config flag. startRetweet and
 * startUnretweet each refuse to start while the pager already has a job running, then launch a
 * coroutine that calls the matching use case and turns its result into a dialog or snackbar. After
 * success they queue the status for complementary fetching and refresh the list only when the
 * acting account is the tab's own account.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import android.content.DialogInterface
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.util.OfficialAppUtil
import com.fennoria.db_api.DBCache
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.DeckType
import com.fennoria.domain.TPAccount
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.shared_core.util.safeGetContext
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.usecase.RetweetActionUseCase
import com.fennoria.timeline_fragment_impl.timeline.usecase.ShowConversationUseCase
import com.fennoria.timeline_fragment_impl.timeline.usecase.UnretweetActionUseCase
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.timeline_fragment_impl.util.FragmentUtil
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger
import twitter4j.Status

/**
 * Keeps no state of its own besides the lazily read logger; everything else (view models,
 * repositories, coroutine target, activity) is reached through the fragment f on each call.
 */
class RetweetPresenter(val f: TimelineFragment) {
    private val logger: MyLogger by lazy { f.logger }

    /**
     * Does nothing unless the complementary-fetcher config flag is on and the fragment is still
     * attached to an activity; otherwise it queues just this one status id.
     */
    private fun reserveComplementaryFetcher(status: Status) {
        if (TPConfig.useTweetComplementaryFetcher.value) {
            f.activity?.let { activity ->
                logger.dd("reserve: " + status.id)
                f.tweetComplementaryDataFetcher.reserve(
                    activity,
                    listOf(status.id)
                )
            }
        }
    }

    /**
     * The "remember" button stores the current time, and for the next 86400 seconds proceed runs
     * with no dialog; for example, a time remembered 3600 s ago gives elapsedSec 3600, which is
     * under the limit, so proceed is called at once.
     */
    private fun confirmRetweetWithOfficialAppIfNeeded(proceed: () -> Unit) {
        val elapsedMsec = System.currentTimeMillis() - TPConfig(logger).lastRememberedAtRetweetWithOfficialApp
        val elapsedSec = elapsedMsec / 1000L
        logger.dd("elapsedSec[$elapsedSec]")
        // 1 * 24 * 60 * 60 = 86400 seconds, i.e. one day since the last "remember" press.
        if (elapsedSec < 1 * 24 * 60 * 60) {
            logger.ii("1日以上経過していないのでそのまま実行")
            proceed()
            return
        }

        // ダイアログ表示
        val alertDialogBuilder = f.requireContext().createIconAlertDialogBuilderFromIconProvider()
        alertDialogBuilder.setMessage(R.string.confirm_retweet_with_official_app)
        alertDialogBuilder.setPositiveButton(R.string.ok) { proceed() }
        alertDialogBuilder.setNegativeButton(R.string.common_cancel)
        // Records the press time before proceeding, so the check above skips the dialog for the
        // following day.
        alertDialogBuilder.setNeutralButton(R.string.common_remember) {
            TPConfig(logger).lastRememberedAtRetweetWithOfficialApp = System.currentTimeMillis()
            proceed()
        }

        // タイトルに表示するアカウントのアイコン表示
        val accountScreenNameWIN = f.pagerFragmentViewModel.tabAccountScreenNameWIN
        alertDialogBuilder.setTitle("@${accountScreenNameWIN?.stripTwitterInstance}")
        FragmentUtil.createDialogAndShowDialogWithUserIcon(alertDialogBuilder, accountScreenNameWIN!!, f)
    }

    /**
     * A null status is ignored. "Yes" unretweets with a null account, which later resolves to the
     * tab's account; the account-choice button is added only when at least two accounts are
     * registered.
     */
    fun unretweetWithConfirmDialog(status: Status?) {
        if (status == null) return

        // show confirm dialog
        val alertDialogBuilder = MyAlertDialog.Builder(f.activity)
        alertDialogBuilder.setMessage(R.string.remove_retweet_confirm_message)
        alertDialogBuilder.setPositiveButton(R.string.common_yes, DialogInterface.OnClickListener { _, _ ->
            startUnretweet(status, null)
        })
        alertDialogBuilder.setNegativeButton(R.string.common_no, null)
        if (f.accountRepository.getAccountCount() >= 2) {
            alertDialogBuilder.setNeutralButton(R.string.choose_account) { dialog, which ->
                showAccountListAndUnretweet(status)
            }
        }

        // タイトルに表示するアカウントのアイコン表示
        val accountScreenNameWIN = f.pagerFragmentViewModel.tabAccountScreenNameWIN
        alertDialogBuilder.setTitle("@${accountScreenNameWIN?.stripTwitterInstance}")
        FragmentUtil.createDialogAndShowDialogWithUserIcon(alertDialogBuilder, accountScreenNameWIN!!, f)
    }

    /**
     * The dialog title joins the "remove RT" and "account list" strings with a space, and the
     * chosen account is passed straight to startUnretweet; nothing happens if the activity is not
     * available as fennoRiaActivity.
     */
    private fun showAccountListAndUnretweet(status: Status) {
        val context = f.requireContext()
        val message = context.getString(R.string.menu_remove_rt) + " " + context.getString(R.string.menu_show_account_list)
        f.fennoRiaActivity?.mainUseCaseProvider?.showAccountSelectDialog(
            context,
            f.lifecycleScope,
            f.pagerFragmentViewModel.tabAccountScreenNameWIN,
            null,
            customTitle = message
        ) { selectedAccount ->
            startUnretweet(status, selectedAccount)
        }
    }

    /**
     * Mirrors the unretweet confirmation: "yes" retweets with the tab's account, and with two or
     * more accounts a third button opens the account picker.
     */
    private fun retweetWithConfirmDialog(status: Status) {
        // show confirm dialog
        val alertDialogBuilder = MyAlertDialog.Builder(f.activity)
        alertDialogBuilder.setMessage(R.string.retweet_confirm_message)
        alertDialogBuilder.setPositiveButton(R.string.common_yes) { dialog, which -> startRetweet(status, null) }
        alertDialogBuilder.setNegativeButton(R.string.common_no, null)
        if (f.accountRepository.getAccountCount() >= 2) {
            alertDialogBuilder.setNeutralButton(R.string.choose_account) { dialog, which ->
                showAccountListAndRetweet(status)
            }
        }

        // タイトルに表示するアカウントのアイコン表示
        val accountScreenNameWIN = f.pagerFragmentViewModel.tabAccountScreenNameWIN
        alertDialogBuilder.setTitle("@${accountScreenNameWIN?.stripTwitterInstance}")
        FragmentUtil.createDialogAndShowDialogWithUserIcon(alertDialogBuilder, accountScreenNameWIN!!, f)
    }

    /**
     * Shown when a retweet reports AlreadyRetweeted. Its second button unretweets with the same
     * account that tried to retweet. A null account falls back to the tab's account for the title,
     * and the method returns quietly when the fragment has no context.
     */
    fun showAlreadyRetweetedDialog(status: Status, account: TPAccount?) {
        // ダイアログ表示
        val accountId: AccountId = account?.accountId ?: f.tabAccountId
        val context = f.safeGetContext() ?: return
        val alertDialogBuilder = context.createIconAlertDialogBuilderFromIconProvider()
        alertDialogBuilder.setMessage(R.string.cannot_retweet_duplicate_status)
        alertDialogBuilder.setPositiveButton(R.string.common_ok)
        alertDialogBuilder.setNegativeButton(R.string.menu_remove_rt) {
            startUnretweet(status, account)
        }

        // タイトルに表示するアカウントのアイコン表示
        val screenName = f.accountRepository.getAccountByAccountId(accountId.withTwitterInstance)?.screenNameWIN
        alertDialogBuilder.setTitle("@${screenName?.screenName}")
        FragmentUtil.createDialogAndShowDialogWithUserIcon(alertDialogBuilder, screenName!!, f)
    }

    /**
     * Shown for a Blocked result; it offers only an OK button, and the title account is chosen the
     * same way as in showAlreadyRetweetedDialog.
     */
    fun showBlockedDialog(account: TPAccount?) {
        // ダイアログ表示
        val accountId: AccountId = account?.accountId ?: f.tabAccountId
        val context = f.safeGetContext() ?: return
        val alertDialogBuilder = context.createIconAlertDialogBuilderFromIconProvider()
        alertDialogBuilder.setMessage(R.string.cannot_retweet_blocked_user)
        alertDialogBuilder.setPositiveButton(R.string.common_ok)

        // タイトルに表示するアカウントのアイコン表示
        val screenName = f.accountRepository.getAccountByAccountId(accountId.withTwitterInstance)?.screenNameWIN
        alertDialogBuilder.setTitle("@${screenName?.screenName}")
        FragmentUtil.createDialogAndShowDialogWithUserIcon(alertDialogBuilder, screenName!!, f)
    }

    /**
     * Only one pager job may run at a time, so a second request just shows a toast. The account is
     * resolved inside the coroutine, with null meaning the tab's account.
     */
    private fun startUnretweet(status: Status, account: TPAccount?) {
        if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        f.coroutineTarget.launch {
            val accountId: AccountId = account?.accountId ?: f.tabAccountId

            try {
                // リツイート削除
                val result = UnretweetActionUseCase(f, status, accountId).startAsync()

                // 完了後処理
                f.mainActivityViewModel.showSnackbarOrToastWithAccountId(
                    accountId.withTwitterInstance,
                    if (result == UnretweetActionUseCase.Result.AlreadyUnretweeted) { // not retweeted yet
                        // AlreadyUnretweeted selects the "already deleted" text; every other
                        // result selects the normal "retweet removed" text.
                        R.string.already_deleted_message
                    } else {
                        R.string.remove_retweeted_message
                    }
                )

                // 詳細化タスクに追加
                reserveComplementaryFetcher(status)

                // The list is only edited when the unretweet used the tab's own account, since
                // other accounts' retweets are not rows of this timeline.
                if (accountId == f.tabAccountId) {
                    logger.dd("リツイート完了 isRetweet[${status.isRetweet}], status.user[@${status.user?.screenName}]")
                    // Twitter4JUtil.isRetweetedByMe でまだ RT 済みの場合は対象 status を削除する
                    if (Twitter4JUtil.isRetweetedByMe(status, accountId)) {
                        f.viewModel.deleteStatus(status.id, ListData.Type.STATUS)
                        f.viewModel.notifyListDataChanged()
                    } else {
                        logger.dd("対象がリツイートではないので削除しない")
                    }
                }
            } catch (th: Throwable) {
                // Any throwable from the use case or the follow-up steps ends up here and is shown
                // as the common error message only if the fragment is still alive.
                FragmentCoroutineUtil.showCommonTwitterErrorMessageIfFragmentAlive(f, th)
            }

            // Sits outside the try, so the unread-count signal fires after both success and
            // failure.
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    /**
     * RT
     *
     */
    fun retweetWithConfirmDialogIfNeeded() {
        f.logger.dd("RT")
        val listItem = f.getCurrentPositionListItem()
        // Returns without action when the current list item does not resolve to a status.
        val status = FragmentUtil.getActualStatusFromListData(listItem) ?: return
        retweetWithConfirmDialogIfNeeded(status)
    }

    /**
     * RT
     *
     * @param status RT対象ステータス
     */
    fun retweetWithConfirmDialogIfNeeded(status: Status?) {
        if (status == null) {
            return
        }

        // In the search edition the retweet is done by the official app, gated by the once-a-day
        // confirmation.
        if (f.mainActivityViewModel.isSearchEdition()) {
            // 検索エディションの場合は公式アプリの公式RTを使う
            confirmRetweetWithOfficialAppIfNeeded {
                OfficialAppUtil.retweetTweetWithTwitterApp(f.requireContext(), status.id)
            }
        } else {
            // TwitPaneエディションのRT
            //   オプションによって確認ダイアログ表示
            if (!TPConfig.showRtConfirmDialog.value) { // don't show confirm dialog
                startRetweet(status, null)
            } else {
                retweetWithConfirmDialog(status)
            }
        }
    }

    fun showAccountListAndRetweet(status: Status) {
        val context = f.requireContext()
        // リツイートアカウント選択ダイアログ表示
        val message = context.getString(R.string.menu_rt) + " " + context.getString(R.string.menu_show_account_list)
        f.fennoRiaActivity?.mainUseCaseProvider?.showAccountSelectDialog(
            context,
            f.lifecycleScope,
            f.pagerFragmentViewModel.tabAccountScreenNameWIN,
            null,
            customTitle = message
        ) { selectedAccount ->
            startRetweet(status, selectedAccount)
        }
    }

    /**
     * 引用RTトゥートを表示
     */
    fun showQuotedTweets(status: Status) {
        // Delegates to ShowConversationUseCase with the flag argument set to true.
        ShowConversationUseCase(f).showConversation(status, true)
    }

    fun showRtUsers(status: Status) {
        // キャッシュ保存後、ユーザーリスト画面へステータスIDを渡して遷移
        DBCache.sStatusCache.put(status.id, status)

        val intent = f
            .activityProvider
            .createMainActivityIntent(
                f.requireContext(),
                DeckType.RT_USERS,
                f.tabAccountId
            )
        intent.putExtra(
            "TARGET_DATA",
            status.id.toString()
        )

        // If the fragment's fennoRiaActivity is null, the intent is built but never launched.
        f.fennoRiaActivity?.timelineLauncher?.launch(intent)
    }

    /**
     * Public entry that takes a null status and returns. It uses the same single-job guard as
     * startUnretweet, and a null account means the tab's account.
     */
    fun startRetweet(status: Status?, account: TPAccount?) {
        if (status == null) return
        if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        f.coroutineTarget.launch {
            val accountId: AccountId = account?.accountId ?: f.tabAccountId

            try {
                // リツイート
                when (RetweetActionUseCase(f, status, accountId).startAsync()) {
                    RetweetActionUseCase.Result.AlreadyRetweeted -> {
                        // すでにリツイート済み → リツイート取り消しダイアログ表示
                        showAlreadyRetweetedDialog(status, account)
                    }
                    RetweetActionUseCase.Result.Blocked -> {
                        // block
                        showBlockedDialog(account)
                    }
                    RetweetActionUseCase.Result.Retweeted -> {
                        // アクション成功 → トースト表示
                        f.mainActivityViewModel.showSnackbarOrToastWithAccountId(
                            accountId.withTwitterInstance,
                            R.string.retweeted_message
                        )

                        // 詳細化タスクに追加
                        reserveComplementaryFetcher(status)

                        // A retweet by another account only shows the snackbar; the tab's list is
                        // refreshed (not edited) when the tab's own account retweeted.
                        if (accountId == f.tabAccountId) {
                            logger.dd("RT完了")
                            f.viewModel.notifyListDataChanged()
                        }
                    }
                    else -> {
                    }
                }
            } catch (th: Throwable) {
                FragmentCoroutineUtil.showCommonTwitterErrorMessageIfFragmentAlive(f, th)
            }

            // Like the unretweet path, this runs after both the success and error branches.
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }
}
