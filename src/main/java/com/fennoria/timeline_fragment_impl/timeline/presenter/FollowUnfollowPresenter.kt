/*
 * Asks the user to confirm a follow or unfollow of a screen name, then runs it through
 * FollowUnfollowUseCase on the fragment's coroutine target. When two or more accounts exist, the
 * confirm dialog can reopen itself for an account picked from the relationship list. On success it
 * shows a snackbar or toast and reloads the tab account's follow and follower ids if that account
 * acted. It then calls onSuccessLogic.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import androidx.lifecycle.lifecycleScope
import com.fennoria.domain.AccountId
import com.fennoria.domain.ScreenName
import com.fennoria.domain.TPAccount
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.safeGetContext
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.usecase.FollowUnfollowUseCase
import com.fennoria.timeline_fragment_impl.util.FragmentUtil
import jp.quasatro.ui.MyAlertDialog
import twitter4j.User

class FollowUnfollowPresenter(private val f: PagerFragmentImpl) {
    /**
     * Optional hook that runs only after the use case returns a non-null user. It receives the
     * acting account and that user.
     */
    var onSuccessLogic: (suspend (accountId: AccountId, user: User) -> Unit)? = null

    private val logger = f.logger
    /**
     * Lazy, so this presenter is built only when the choose-account button is pressed.
     */
    private val showAccountRelationshipListPresenter by lazy {
        ShowAccountRelationshipListPresenter(f)
    }

    private fun startFollowOrUnfollow(screenName: ScreenName, follow: Boolean, accountId: AccountId) {
        f.coroutineTarget.launch {
            val user = FollowUnfollowUseCase(f).startAsync(screenName, follow, accountId)
            // If the fragment has no context any more, the result is dropped: no message is shown
            // and no hook runs.
            val ctx = f.safeGetContext() ?: return@launch
            try {
                // A null user from the use case means the request failed. A generic error toast is
                // shown and the hook is skipped.
                if (user == null) {
                    // 失敗
                    CoroutineUtil.showCommonTwitterErrorMessageToast(ctx, null)
                    return@launch
                }

                // Toast
                f.mainActivityViewModel.showSnackbarOrToastWithAccountId(
                    accountId.withTwitterInstance,
                    if (follow) {
                        R.string.follow_done
                    } else {
                        R.string.unfollow_done
                    }
                )
                // The follow and follower id reload happens only when the acting account is the
                // tab's own account.
                if (accountId == f.getTabAccountId()) {
                    // Reload the follow/follower id lists of the tab's account
                    val tp = f.fennoRiaActivity!!
                    // The reload waits until the activity is resumed, so it never runs while the
                    // activity is in the background.
                    tp.lifecycleScope.launchWhenResumed {
                        tp.mainUseCaseProvider.autoLoadFollowFollowerIdsAsync(tp, true)
                    }
                }

                // 通報
                onSuccessLogic?.invoke(accountId, user)
            } catch (e: NullPointerException) {
                // An NullPointerException, including one from the !! on fennoRiaActivity, is only
                // logged. The hook is not called in that case.
                logger.e(e)
            }
        }
    }

    fun showFollowOrUnfollowConfirmDialog(
        follow: Boolean,
        screenName: ScreenName,
        account: TPAccount? = null
    ) {
        val alertDialogBuilder = MyAlertDialog.Builder(f.activity)

        // メッセージ
        val msg = if (follow) {
            alertDialogBuilder.setTitle(R.string.follow_confirm_title)
            f.getString(R.string.follow_confirm_message, "@$screenName")
        } else {
            alertDialogBuilder.setTitle(R.string.unfollow_confirm_title)
            f.getString(R.string.unfollow_confirm_message, "@$screenName")
        }
        alertDialogBuilder.setMessage(msg)

        // アカウント選択ボタン(初期化時点で複数アカウントがある場合のみ)
        if (f.accountRepository.getAccountCount() >= 2) {
            // Picking an account reopens this same dialog with that account's follow direction and
            // screen name. The OK button then acts as that account.
            alertDialogBuilder.setNeutralButton(R.string.choose_account) { _, _ ->
                showAccountRelationshipListPresenter.show(screenName) { nextFollow, nextScreenName, selectedAccount ->
                    showFollowOrUnfollowConfirmDialog(nextFollow, nextScreenName, selectedAccount)
                }
            }
        }

        // OK・キャンセル
        alertDialogBuilder.setPositiveButton(R.string.common_ok) { _, _ ->
            // フォロー・アンフォロー実行
            val accountId = account?.accountId ?: f.getTabAccountId()
            // With no chosen account, the tab's account does the follow or unfollow.
            startFollowOrUnfollow(screenName, follow, accountId)
        }
        alertDialogBuilder.setNegativeButton(R.string.common_cancel)

        // ダイアログ表示
        val screenNameFollowDialog = account?.screenNameWIN ?: f.pagerFragmentViewModel.getTabAccountScreenNameWIN()
        // The dialog's user icon follows the chosen account's screenNameWIN, else the tab
        // account's. The !! throws if both are null.
        FragmentUtil.createDialogAndShowDialogWithUserIcon(
            alertDialogBuilder,
            screenNameFollowDialog!!,
            f
        )
    }
}
