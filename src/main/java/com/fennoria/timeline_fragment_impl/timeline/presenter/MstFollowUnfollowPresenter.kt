/*
 * Asks the user to confirm a Mastodon follow or unfollow of a target account, then runs it in the
 * fragment's coroutine scope and reports the result. The dialog's OK button leads to
 * startFollowOrUnfollow, which calls MstFollowUnfollowUseCase with the cache filename given at
 * construction. A null result shows a common error toast; otherwise a snackbar or toast is shown
 * and the onSuccessLogic hook gets the acting account and the returned Account.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import android.content.DialogInterface
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.TPAccount
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.safeGetContext
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.usecase.MstFollowUnfollowUseCase
import com.fennoria.timeline_fragment_impl.util.FragmentUtil
import jp.quasatro.ui.MyAlertDialog
import mastodon4j.api.entity.Account

class MstFollowUnfollowPresenter(
    private val f: PagerFragmentImpl,
    private val mCacheFilename: String,
) {
    private val logger = f.logger

    /**
     * Optional hook set by the caller. It runs inside the launched coroutine only after a non-null
     * result, and only while the fragment still has a context, so it is skipped on failure or once
     * the fragment has gone.
     */
    var onSuccessLogic: (suspend (accountIdWIN: AccountIdWIN, user: Account) -> Unit)? = null

    fun showFollowOrUnfollowConfirmDialog(
        follow: Boolean,
        screenNameWIN: ScreenNameWIN,
        targetAccountId: Long,
        account: TPAccount? = null
    ) {
        // The title and message depend on follow. The handle gets a leading @, so screen name abc
        // is shown as "@abc".
        val builder: MyAlertDialog.Builder
        builder = MyAlertDialog.Builder(f.activity)
        val m: String
        if (follow) {
            builder.setTitle(R.string.follow_confirm_title)
            m = f.getString(R.string.follow_confirm_message, "@$screenNameWIN")
        } else {
            builder.setTitle(R.string.unfollow_confirm_title)
            m = f.getString(R.string.unfollow_confirm_message, "@$screenNameWIN")
        }
        builder.setMessage(m)
        builder.setPositiveButton(
            R.string.common_ok,
            DialogInterface.OnClickListener { _, _ ->
                // fall back to the tab's account when no account is given
                val accountIdWIN = account?.accountIdWIN ?: f.tabAccountIdWIN
                startFollowOrUnfollow(
                    targetAccountId,
                    follow,
                    accountIdWIN
                )
            }
        )
        builder.setNegativeButton(R.string.common_cancel)
        // Picks the account whose icon the dialog shows. With no account passed it uses the tab's
        // screen name, which must then be non-null or the !! below throws.
        val thisAccountName = account?.screenNameWIN ?: f.pagerFragmentViewModel.tabAccountScreenNameWIN
        FragmentUtil.createDialogAndShowDialogWithUserIcon(
            builder,
            thisAccountName!!,
            f
        )
    }

    private fun startFollowOrUnfollow(
        targetAccountId: Long,
        follow: Boolean,
        accountIdWIN: AccountIdWIN
    ) {
        f.coroutineTarget.launch {
            // A new use case is built on every call, and a null return is treated as failure.
            val user = MstFollowUnfollowUseCase(f, mCacheFilename).startAsync(
                targetAccountId,
                follow,
                accountIdWIN
            )
            // If the fragment has lost its context by the time the call returns, nothing is shown
            // and onSuccessLogic does not run.
            val context = safeGetContext(f) ?: return@launch
            try {
                if (user == null) {
                    CoroutineUtil.showCommonTwitterErrorMessageToast(context, null)
                } else {
                    val resourceId = if (follow) R.string.follow_done else R.string.unfollow_done
                    f.mainActivityViewModel.showSnackbarOrToastWithAccountId(
                        accountIdWIN,
                        resourceId
                    )
                    onSuccessLogic?.invoke(accountIdWIN, user)
                }
            } catch (e: NullPointerException) {
                logger.e(e)
            }
        }
    }
}
