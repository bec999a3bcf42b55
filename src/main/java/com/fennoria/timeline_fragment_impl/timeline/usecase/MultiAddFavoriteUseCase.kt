/*
 * Favorites a batch of tweet IDs one at a time while a progress dialog shows the count, then puts
 * the returned statuses into the timeline list shown by the fragment. start launches a coroutine
 * on the fragment's coroutine target and shows the dialog. It runs
 * doInBackgroundWithInstanceFragment on Dispatchers.Default, then closes the dialog. If the
 * account has not changed meanwhile, it hands the results to onPostExecuteWithContextFragment. The
 * dialog instance is shared by start and publishProgress.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import android.content.Context
import android.widget.Toast
import com.fennoria.core.util.AccountChangeDetector
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.domain.Stats
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.FavLikeSelector
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.shared_core.util.safeGetContext
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.ProgressDialogSupport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import twitter4j.Status
import twitter4j.Twitter
import twitter4j.TwitterException

class MultiAddFavoriteUseCase(
    private val f: TimelineFragment,
    private val mIds: LongArray
) {
    private val progressDialogSupport by lazy { ProgressDialogSupport() }
    private val logger: MyLogger = f.logger

    fun start() {
        // With no context, nothing is launched and no request is sent.
        val context = f.safeGetContext() ?: return
        f.coroutineTarget.launch {
            logger.dd("start")
            try {
                // Created before the network work, so a switch made while the requests run is seen
                // afterwards.
                val accountChangeDetector = AccountChangeDetector(f.accountProvider)
                val statusArrayList = try {
                    progressDialogSupport.show(context, "Sending...")

                    Stats.useNetworkConnection {
                        val obj = withContext(Dispatchers.Default) {
                            val twitter = Twitter4JUtil.getTwitterInstance(f.tabAccountId)
                            doInBackgroundWithInstanceFragment(twitter, f)
                        }
                        obj
                    }
                } finally {
                    // Runs on success and on failure, so the dialog never stays open after an
                    // exception.
                    progressDialogSupport.close()
                }

                logger.dd("done, start after logic")
                if (accountChangeDetector.isAccountIdChanged) return@launch // アカウントが切り替わったら後処理は実施しない
                // Also gives cancellation a chance to end the coroutine before the UI is touched.
                yield()

                // お気に入り追加成功時の後処理
                onPostExecuteWithContextFragment(statusArrayList, context, f)
            } catch (t: Throwable) {
                logger.ee("catch")
                logger.ee(t)

                // 失敗時のエラーメッセージ表示
                FragmentCoroutineUtil.showCommonTwitterErrorMessageIfFragmentAlive(f, t)
            }
        }
    }

    private fun onPostExecuteWithContextFragment(statusList: ArrayList<Status>?, context: Context, fragment: TimelineFragment) {
        if (statusList == null) {
            // 例外発生しているのでエラーメッセージを表示する
            CoroutineUtil.showCommonTwitterErrorMessageToast(context, null)
        } else {
            Toast.makeText(context, FavLikeSelector.favOrLike(R.string.created_favorite_message_favorite), Toast.LENGTH_SHORT).show()
            val dataList = fragment.viewModel.mStatusList
            // Only STATUS rows whose id is among the returned statuses are replaced. For example,
            // with rows 10 and 20 and results for 10 only, row 10 gets the new status and row 20
            // stays unchanged.
            for ((index, item) in dataList.withIndex()) {
                if (item.type == ListData.Type.STATUS) {
                    val id = item.id
                    val founded = statusList.firstOrNull { it.id == id }
                    if (founded != null) {
                        dataList[index] = StatusListData(founded.id, founded)
                    }
                }
            }
            fragment.viewModel.notifyListDataChanged()
        }

        // The unread count update is signalled in both branches.
        fragment.mainActivityViewModel.unreadCountUpdated.call()
    }

    private suspend fun publishProgress(count: Int, size: Int) {
        // Switches to Main because this is called from the Default-dispatcher loop and updates the
        // dialog. With 3 IDs the messages run from [0/3] to [3/3].
        withContext(Dispatchers.Main) {
            progressDialogSupport.setMessage("Sending...[$count/$size]")
        }
    }

    @Throws(TwitterException::class)
    suspend fun doInBackgroundWithInstanceFragment(twitter: Twitter, fragment: TimelineFragment): ArrayList<Status> {
        // The analytics event is logged before the search-edition check, so rejected runs are
        // recorded too.
        fragment.pagerFragmentViewModel.firebaseAnalyticsSelectItem("/twitter/MultiAddFavorite")

        if (fragment.mainActivityViewModel.isSearchEdition) {
            throw IllegalStateException("ついぺんリサーチでは実行できません")
        }

        val statusList = ArrayList<Status>()
        // Requests are sent one after another, never in parallel. The first failing createFavorite
        // throws out of the loop, and the favorites already made are lost to the caller.
        for (i in mIds.indices) {
            val id = mIds[i]

            publishProgress(i, mIds.size)

            // 実処理
            MyLog.dd("createFavorite($id)")
            val status = fragment.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(null, "createFavorite") {
                twitter.createFavorite(id)
            }

            // DBへ保存
            if (status != null) {
                // A null status is skipped silently and neither saved nor added.
                fragment.viewModel.saveToDatabaseForReplaceAction(status)

                // リスト反映対象追加
                statusList.add(status)
            }

            // 次のリクエストまで待機する
            delay(1100)
        }

        publishProgress(mIds.size, mIds.size)

        return statusList
    }
}
