/*
 * Runs a search for tweets around a target status by one screen name inside the fragment's
 * coroutine scope, showing a cancelable horizontal progress dialog while the repository searches
 * on the IO dispatcher. The repository reports progress through a callback that switches to Main
 * to move the dialog bar. When the search ends, the result is dropped if the account changed;
 * otherwise a found status runs the success callback, and a miss shows a not-found dialog and runs
 * the failure callback. TwitterExceptions become toasts, and cancelling the dialog cancels the job
 * assigned in start().
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import android.annotation.SuppressLint
import android.content.Context
import android.text.SpannableStringBuilder
import android.widget.Toast
import com.fennoria.core.util.AccountChangeDetector
import com.fennoria.domain.ScreenName
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.shared_core.util.TPDateTimeUtil
import com.fennoria.shared_core.util.safeGetContext
import com.fennoria.shared_core.util.setRelativeSizeSpan
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.repository.SearchAroundTweetsRepository
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil.networkLoading
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil.showCommonTwitterErrorMessageIfFragmentAlive
import java.util.Date
import java.util.concurrent.CancellationException
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.ProgressDialogSupport
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import twitter4j.TwitterException

internal class SearchAroundTweetsCoroutine(
    private val fragment: TimelineFragment,
    private val mUserId: Long,
    private val mScreenName: ScreenName,
    searchTargetStatusId: Long,
    private val mSearchTargetStatusCreatedAt: Date,
    private val mOnSuccessLogic: () -> Unit,
    private val mOnFailedLogic: () -> Unit,
) {

    /**
     * Assigned only in start(); the dialog's cancel listener reads it to cancel the running
     * search.
     */
    lateinit var job: Job
    private val progressDialogSupport by lazy {
        ProgressDialogSupport()
    }
    private val logger = fragment.logger

    private val searchAroundTweetsRepository =
        SearchAroundTweetsRepository(
            logger,
            { max, progress ->
                withContext(Dispatchers.Main) {
                    // Scales progress to a 0–100 bar with floating division so small ratios are
                    // not truncated, e.g. max 40 and progress 10 gives 25; with max 0 the double
                    // result is Infinity or NaN, which toInt turns into Int.MAX_VALUE or 0.
                    progressDialogSupport.setProgressMax((progress * 100.0 / max).toInt(), 100)
                }
            },
            fragment.tabAccountId,
            fragment.pagerFragmentViewModel,
            searchTargetStatusId,
            -1L,
        )

    /**
     * Builds the message from the screen name and how many tweets the repository searched, and
     * shows it with a single OK button.
     */
    @SuppressLint("StringFormatMatches")
    private fun showNotFoundDialog(context: Context) {
        val builder = MyAlertDialog.Builder(context)
        val spannableStringBuilder = SpannableStringBuilder()

        // message
        spannableStringBuilder.append(
            context.getString(
                R.string.search_around_tweets_not_found_message,
                mScreenName.screenName,
                searchAroundTweetsRepository.searchedCount,
            )
        )

        // debug
        if (TkConfig.debugMode.value) {
            // Keeps the offset where the debug text begins so the 0.8 size span starts there,
            // leaving the main message at full size; mLastStatus must be non-null here or the !!
            // throws.
            val debugStart = spannableStringBuilder.length
            spannableStringBuilder.append("\n")
            spannableStringBuilder.append("last:  \t")
                .append(TPDateTimeUtil.formatDateText(context, searchAroundTweetsRepository.mLastStatus!!.createdAt))
                .append("\n")
            spannableStringBuilder.append("target:\t")
                .append(TPDateTimeUtil.formatDateText(context, mSearchTargetStatusCreatedAt))
                .append("\n")

            spannableStringBuilder.setRelativeSizeSpan(0.8f, debugStart)
        }

        builder.setMessage(spannableStringBuilder)
        builder.setPositiveButton(R.string.common_ok) { dialog, _ ->
            dialog.dismiss()
        }
        builder.show()
    }

    fun start() {
        // Without a context nothing is launched, so job stays unassigned.
        val context = fragment.safeGetContext() ?: return
        val fragment = fragment
        job = fragment.coroutineTarget.launch {

            logger.dd("start: userId[$mUserId]")

            try {
                // Created before the request so the later check compares against the account
                // active when the search began.
                val accountChangeDetector = AccountChangeDetector(fragment.accountProvider)

                progressDialogSupport.showHorizontal(context, "Searching for @$mScreenName tweets...", 100) {
                    it.setCancelable(true)
                    it.setOnCancelListener { _ ->
                        logger.ww("canceled")
                        job.cancel("cancel by user")
                    }
                }

                var twitterException: TwitterException? = null
                // TwitterException is captured rather than thrown so the failure branch can pass
                // it to the toast helpers; the finally closes the progress dialog on every exit,
                // including cancellation.
                val result = try {
                    networkLoading(fragment) {
                        withContext(Dispatchers.IO) {
                            // リクエスト
                            searchAroundTweetsRepository.searchAsync(mScreenName)
                        }
                    }
                } catch (e: TwitterException) {
                    twitterException = e
                    null
                } finally {
                    progressDialogSupport.close()
                }

                logger.dd("done, start after logic")

                // If the account switched during the search, the result belongs to the old account
                // and no UI is touched.
                if (accountChangeDetector.isAccountIdChanged()) {
                    return@launch
                }

                // yield() は実質の何もしない suspend 処理。
                // この行以降の再開(UIに関わる処理)はメインループを若干遅延させた後に行われる。
                yield()

                val start = System.currentTimeMillis()

                val tabKey = fragment.paneInfo.tabKey

                // Only true counts as success; null after a TwitterException, or false, goes to
                // the failure branch, where twitterException is null in the false case.
                if (result == true) {
                    // 成功
                    if (searchAroundTweetsRepository.found) {
                        mOnSuccessLogic()
                    } else {
                        showNotFoundDialog(context)
                        mOnFailedLogic()
                    }

                    logger.ddWithElapsedTime("UI Updated [$tabKey] elapsed[{elapsed}ms]", start)

                } else {
                    // 失敗
                    if (SharedUtil.showPrivateAccountTimelineWarningToast(context, twitterException)) {
                        logger.i("private のTLは見れなくて当然なので無視する")
                    } else {
                        CoroutineUtil.showCommonTwitterErrorMessageToast(context, twitterException)
                    }
                }
            } catch (e: CancellationException) {
                // キャンセル受信
                logger.dd("cancel signal detected")
                logger.ee(e)
                Toast.makeText(context, "Cancelled", Toast.LENGTH_SHORT).show()
            } catch (e: Throwable) {
                logger.ee("catch")
                logger.ee(e)
                showCommonTwitterErrorMessageIfFragmentAlive(fragment, e)
            }
        }
    }
}
