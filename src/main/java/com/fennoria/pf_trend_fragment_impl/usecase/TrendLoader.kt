/*
 * Fetches trends from the API for the fragment's tab account and shows them in the list. The
 * request runs on the IO dispatcher inside FragmentCoroutineUtil.networkLoading. Afterwards the
 * refresh indicator is cleared, the list is updated, the unread-count event is fired and focus
 * moves to the list. Failures other than cancellation are logged and reported only while the
 * activity is in the foreground.
 */
package com.fennoria.pf_trend_fragment_impl.usecase

import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.trend_list_fragment_impl.TrendFragment
import com.fennoria.trend_list_fragment_impl.repository.TrendRepository
import com.fennoria.shared_core.util.Twitter4JUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

class TrendLoader(val f: TrendFragment) {
    private val logger: MyLogger = f.logger

    fun load() {
        f.launch(f.coroutineContext) {
            try {
                val trends = FragmentCoroutineUtil.networkLoading(f) {
                    withContext(Dispatchers.IO) {
                        val twitter = Twitter4JUtil.getTwitterInstance(f.tabAccountId)
                        TrendRepository(f).loadFromAPI(twitter)
                    }
                }
                logger.dd("loaded[${trends?.trends?.size}]")

                // The last-loaded time is recorded only for a non-null result, yet a null result
                // still reaches reflectTrendsToList below.
                if (trends != null) {
                    // 取得時刻を保存
                    f.pagerFragmentViewModel.setLastLoadedTime()
                }

                // ここでキャンセルチェックが入るみたい
                yield()

                // リスト更新
                f.setSwipeRefreshLayoutRefreshing(false)
                f.reflectTrendsToList(trends)

                f.mainActivityViewModel.unreadCountUpdated.call()
                f.mRecyclerViewPresenter.requestFocus()    // キーボード操作のため、リスト側にフォーカス設定
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                logger.ee("catch")
                logger.ee(e)

                // バックグラウンドになっている場合は終了する
                //  フォアグランドでのみエラーダイアログ表示する
                val act = f.fennoRiaActivity
                // A missing activity is treated the same as being in the background.
                if (act == null || !act.mIsForeground) {
                    logger.ww("バックグラウンドなので終了する")
                    return@launch
                }

                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
            }
        }
    }
}
