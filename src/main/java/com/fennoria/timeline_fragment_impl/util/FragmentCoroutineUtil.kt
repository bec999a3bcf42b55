/*
 * Wraps coroutine work from pager and timeline fragments so that loading indicators are set and
 * cleared around each database or network call. Both dbLoading and networkLoading run their block
 * inside toolbarLoading, which sets the view model's toolbarLoading flag to true and resets it to
 * false even on failure. After the block, both call checkAlive and throw CancellationException if
 * the view model's current job has stopped. runWithTwitterInstanceFragment and
 * runWithMastodonInstanceFragment add a progress dialog, the IO dispatcher and an account-change
 * check on top of networkLoading. Every failure in those two becomes null, and an error is shown
 * only while the activity is in the foreground.
 */
package com.fennoria.timeline_fragment_impl.util

import com.fennoria.core.util.AccountChangeDetector
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.Stats
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.shared_core.util.safeGetContext
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.presenter.OAuth2Presenter
import java.util.concurrent.CancellationException
import jp.quasatro.util.MyLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mastodon4j.MastodonClient
import twitter4j.Twitter

object FragmentCoroutineUtil {
    /**
     * Returns true while the view model reports its current job as running; otherwise it logs and
     * returns false, and the callers below turn that false into a CancellationException.
     */
    internal fun checkAlive(impl: PagerFragmentViewModelImpl): Boolean {
        if (impl.isCurrentJobRunning()) {
            return true
        }
        MyLog.ii("task canceled: [" + impl.isCurrentJobRunning() + "]")
        return false
    }

    /**
     * The finally block resets the flag whether the block returns, throws or is cancelled, so the
     * toolbar indicator cannot stay on after an error.
     */
    private suspend fun <T> toolbarLoading(
        impl: PagerFragmentViewModelImpl,
        block: suspend () -> T
    ): T {
        try {
            impl.toolbarLoading.value = true
            return block()
        } finally {
            impl.toolbarLoading.value = false
        }
    }

    suspend fun <T> dbLoading(
        pagerFragmentViewModel: PagerFragmentViewModelImpl,
        onCancel: () -> Unit,
        block: suspend () -> T
    ): T {
        return toolbarLoading(pagerFragmentViewModel) {
            try {
                // On the JVM, coroutine cancellation is a
                // java.util.concurrent.CancellationException, so this catch sees coroutine
                // cancellation as well as explicit throws.
                Stats.useDBAccess {
                    block()
                }
            } catch (e: CancellationException) {
                pagerFragmentViewModel.logger.ww("cancellation detected")
                // onCancel runs before the exception is rethrown, so cancellation still propagates
                // to the caller.
                onCancel.invoke()
                throw e
            } finally {
                // This check runs after success as well as after failure; if the job stopped
                // meanwhile, a block that returned a list still ends in CancellationException,
                // which replaces the result or any earlier exception.
                if (!checkAlive(pagerFragmentViewModel)) {
                    throw CancellationException("fragment is not alive")
                }
            }
        }
    }

    suspend fun <T> networkLoading(
        f: PagerFragmentImpl,
        type: ListData.Type = ListData.Type.PAGER,
        block: suspend () -> T
    ): T {
        try {
            return toolbarLoading(f.pagerFragmentViewModel) {
                try {
                    Stats.useNetworkConnection {
                        block()
                    }
                } finally {
                    if (!checkAlive(f.pagerFragmentViewModel)) {
                        throw CancellationException("fragment is not alive")
                    }
                }
            }
        } finally {
            // This outer finally runs even when the inner finally threw, so a timeline always
            // stops its swipe-refresh spinner and clears the loading state of pager objects of the
            // given type, PAGER by default.
            if (f is TimelineFragment) {
                f.setSwipeRefreshLayoutRefreshing(false)
                f.viewModel.setAllPagerObjectsNotLoading(type)
            }
        }
    }

    suspend fun runWithOAuth2TokenCheck(
        fragment: TimelineFragment,
        block: suspend () -> Unit
    ) {
        // When no token exists, the snackbar is shown and block is never run.
        if (OAuth2Presenter(fragment).showOAuth2RequestSnackBarIfNoToken()) {
            return
        }

        // トークンがある
        try {
            block.invoke()
        } catch (e: CancellationException) {
            // Cancellation is rethrown unchanged; any other throwable goes to a reauthorization
            // dialog or a general error toast.
            throw e
        } catch (e: Throwable) {
            MyLog.ee("catch")
            MyLog.ee(e)

            // 再認証ダイアログまたは一般エラーメッセージを表示する
            OAuth2Presenter(fragment)
                .showReauthOAuth2ConfirmDialogOrCommonErrorMessageToast(e)
        }
    }

    /**
     * userMessage を指定した場合は処理中にプログレスダイアログを表示する
     */
    suspend fun <T> runWithTwitterInstanceFragment(f: PagerFragmentImpl, userMessage: String?, twitterLogic: suspend (twitter: Twitter) -> T): T? {
        val context = f.safeGetContext() ?: return null
        val logger = f.logger
        logger.d(MyLog.getCallerMethodName() + ": start")

        return try {
            // The detector is created before the network call so that the account at the start can
            // be compared with the account afterwards.
            val accountIdChangeDetector = AccountChangeDetector(f.accountProvider)
            // A dialog is shown only when userMessage is non-null; otherwise an empty message is
            // passed with the dialog turned off.
            val result = com.fennoria.shared_core.util.CoroutineUtil.progressDialog(context, userMessage ?: "", userMessage != null) {
                networkLoading(f) {
                    // The Twitter instance for the tab's account is built on the IO dispatcher,
                    // together with the logic that uses it.
                    withContext(Dispatchers.IO) {
                        val twitter = Twitter4JUtil.getTwitterInstance(f.tabAccountId)
                        twitterLogic(twitter)
                    }
                }
            }
            logger.dd(MyLog.getCallerMethodName() +": done, start after logic")

            // アカウントが変わっている場合は何もしない
            if (accountIdChangeDetector.isAccountIdChanged()) {
                return null
            }

            result
        } catch (e: CancellationException) {
            // タスクキャンセルは無視する
            logger.ee(MyLog.getCallerMethodName() + ": catch, ignore")
            logger.ee(e)
            null
        } catch (e: Throwable) {
            logger.ee(MyLog.getCallerMethodName() + ": catch")
            logger.ee(e)
            // Non-cancellation errors get the Twitter-specific message, and only while the
            // activity is in the foreground; the caller still receives null.
            showCommonTwitterErrorMessageIfFragmentAlive(f, e)
            null
        }
    }

    /**
     * The Mastodon twin of runWithTwitterInstanceFragment: block gets the tab account's client.
     */
    suspend fun <T> runWithMastodonInstanceFragment(f: PagerFragmentImpl, userMessage: String?, block: suspend (client: MastodonClient) -> T): T? {
        val context = f.safeGetContext() ?: return null
        val logger = f.logger
        logger.d(MyLog.getCallerMethodName() + ": start")

        return try {
            val accountIdChangeDetector = AccountChangeDetector(f.accountProvider)
            val result = com.fennoria.shared_core.util.CoroutineUtil.progressDialog(context, userMessage ?: "", userMessage != null) {
                networkLoading(f) {
                    withContext(Dispatchers.IO) {
                        // The client is fetched for f.tabAccountIdWIN on the IO dispatcher before
                        // block runs.
                        block(Mastodon4jUtil.getMastodonClient(f.tabAccountIdWIN, logger))
                    }
                }
            }

            // アカウントが変わっている場合は何もしない
            if (accountIdChangeDetector.isAccountIdChanged()) {
                return null
            }

            result
        } catch (e: CancellationException) {
            // タスクキャンセルは無視する
            logger.ee(MyLog.getCallerMethodName() + ": catch, ignore")
            logger.ee(e)
            null
        } catch (e: Throwable) {
            logger.ee(MyLog.getCallerMethodName() + ": catch")
            logger.ee(e)
            // Unlike the Twitter variant, this uses the general error message rather than the
            // Twitter-specific one.
            showCommonErrorMessageIfFragmentAlive(f, e)
            null
        }
    }

    /**
     * The twin of showCommonTwitterErrorMessageIfFragmentAlive for errors of any service.
     */
    fun showCommonErrorMessageIfFragmentAlive(f: PagerFragmentImpl, e: Throwable?) {
        f.logger.ee("catch")
        if (e != null) {
            f.logger.ee(e)
        }
        // The comparison with true makes a null activity count as background, so nothing is shown
        // and only a warning is logged.
        if (f.fennoRiaActivity?.mIsForeground == true) {
            com.fennoria.shared_core.util.CoroutineUtil.showCommonErrorMessageToastOrDialog(f.activity, e)
        } else {
            f.logger.ww("バックグラウンドなので終了する")
        }
    }

    fun showCommonTwitterErrorMessageIfFragmentAlive(f: PagerFragmentImpl, e: Throwable?) {
        f.logger.ee("catch")
        if (e != null) {
            f.logger.ee(e)
        }
        if (f.fennoRiaActivity?.mIsForeground == true) {
            com.fennoria.shared_core.util.CoroutineUtil.showCommonTwitterErrorMessageToast(f.activity, e)
        } else {
            f.logger.ww("バックグラウンドなので終了する")
        }
    }
}
