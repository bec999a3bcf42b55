/*
 * Runs the block and unblock flows for a timeline pager fragment. Each flow shows a confirmation
 * dialog titled with the user's screen name and icon. On OK it launches a coroutine on the
 * fragment's scope that calls twitter4j through a profiling wrapper and reports the outcome. On
 * success it also reloads the cached blocked-ID list and passes the returned User to the caller's
 * callback. The unread-counter signal fires after either outcome, as long as the fragment still
 * has a context.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import android.widget.Toast
import com.fennoria.core.AppCache
import com.fennoria.domain.ScreenName
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.safeGetContext
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.timeline_fragment_impl.util.FragmentUtil
import jp.quasatro.ui.MyAlertDialog
import twitter4j.User

// ブロックユーザーに関する色々
class BlockUserPresenter(private val f: PagerFragmentImpl) {
    /**
     * Only builds and shows the dialog, and nothing is sent until OK is pressed. Cancel has a null
     * listener, so it just dismisses.
     */
    fun confirmBlockUser(
        user: User,
        afterBlocked: (user: User) -> Unit
    ) {
        val activity = f.activity
        val dialogBuilder = MyAlertDialog.Builder(activity)
        dialogBuilder.setMessage(R.string.block_user_confirm_message)
        // The running-job check happens at click time, not when the dialog opens. A job that
        // started while the dialog was visible still stops this request and shows a toast instead.
        dialogBuilder.setPositiveButton(R.string.common_ok) { _, _ ->
            if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
                Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
                return@setPositiveButton
            }
            //----------------------------------------------（ブロック開始）
            startBlock(user, afterBlocked)
        }
        dialogBuilder.setNegativeButton(R.string.common_cancel, null)

        val screenName = ScreenName(user.screenName)
        // The title is "@" followed by the string form of the ScreenName wrapper, not
        // user.screenName directly.
        dialogBuilder.setTitle("@" + screenName)

        // Show and Set UserProfileImage
        FragmentUtil.createDialogAndShowDialogWithUserIcon(
            dialogBuilder,
            screenName.withTwitterInstance,
            f
        )
    }

    /**
     * Call this only after the dialog confirmation and the running-job check in confirmBlockUser
     * have passed.
     */
    private fun startBlock(
        user: User,
        afterBlocked: (user: User) -> Unit
    ) {
        f.coroutineTarget.launch {
            // The result is the User that createBlock returns, and a null result is handled as a
            // failure below.
            val result = FragmentCoroutineUtil.runWithTwitterInstanceFragment(
                f,
                null
            ) { twitter ->
                f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(
                    "/twitter/BlockUser",
                    "createBlock"
                ) {
                    twitter.createBlock(user.id)
                }
            }
            // If the fragment has no context by the time the request ends, the coroutine stops
            // here. It then skips the message, the reload, the callback and the counter signal.
            val context = safeGetContext(f) ?: return@launch
            if (result == null) {
                CoroutineUtil.showCommonTwitterErrorMessageToast(context, null)
            } else {
                f.fennoRiaActivity?.showSnackbarOrToast(null, R.string.blocked_message)

                // Called before afterBlocked so the cached block list reload is issued before the
                // caller reacts.
                forceReloadBlockIds()

                // callback
                afterBlocked(result)
            }
            // This runs on both the success and the failure branch.
            f.mainActivityViewModel.unreadCountUpdated.call() // update counter
        }
    }

    /**
     * Passes true to loadAsync to force a reload of the blocked-user IDs for this tab's account.
     * It is public, so other code can refresh the cache too.
     */
    suspend fun forceReloadBlockIds() {
        val tabAccountId = f.tabAccountId
        AppCache.getBlocksUserIdsRepository(tabAccountId).loadAsync(true)
    }

    fun confirmUnblockUser(
        user: User?,
        afterDestroyBlock: (user: User) -> Unit
    ) {
        // Unlike confirmBlockUser, this accepts a nullable user and returns silently without a
        // dialog when it is null.
        if (user == null) return
        val activity = f.activity
        val dialogBuilder = MyAlertDialog.Builder(activity)
        dialogBuilder.setMessage(R.string.destroy_block_user_confirm_message)
        dialogBuilder.setPositiveButton(R.string.common_ok) { _, _ ->
            if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
                Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
                return@setPositiveButton
            }
            //----------------------------------------------（ブロック解除開始）
            startUnblock(user, afterDestroyBlock)
        }
        dialogBuilder.setNegativeButton(R.string.common_cancel, null)

        val screenName = ScreenName(user.screenName)
        dialogBuilder.setTitle("@" + screenName)
        FragmentUtil.createDialogAndShowDialogWithUserIcon(
            dialogBuilder,
            screenName.withTwitterInstance,
            f
        )
    }

    /**
     * Mirrors startBlock, but calls destroyBlock under its own profile labels and uses the unblock
     * success message.
     */
    private fun startUnblock(
        user: User,
        afterDestroyBlock: (user: User) -> Unit
    ) {
        f.coroutineTarget.launch {
            val result = FragmentCoroutineUtil.runWithTwitterInstanceFragment(
                f,
                null
            ) { twitter ->
                f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(
                    "/twitter/DestroyBlockUser",
                    "destroyBlock"
                ) {
                    twitter.destroyBlock(user.id)
                }
            }
            // As in startBlock, a missing context ends the coroutine before any feedback, the
            // reload or the callback.
            val context = safeGetContext(f) ?: return@launch
            if (result == null) {
                CoroutineUtil.showCommonTwitterErrorMessageToast(context, null)
            } else {
                f.fennoRiaActivity?.showSnackbarOrToast(null, R.string.destroy_block_message)
                forceReloadBlockIds()
                // callback
                afterDestroyBlock(result)
            }
            f.mainActivityViewModel.unreadCountUpdated.call() // update counter
        }
    }
}
