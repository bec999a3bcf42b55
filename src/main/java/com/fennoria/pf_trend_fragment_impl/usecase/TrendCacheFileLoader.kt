/*
 * Decides at startup between showing cached trends and fetching fresh ones. A coroutine on the
 * fragment's coroutineTarget waits 200 ms. It then runs on the IO dispatcher, calls
 * delayForInitialDBLoad and reads the cache through TrendRepository. A non-null result is shown
 * after restoring the scroll position, while null hands off to the fragment's doReload.
 */
package com.fennoria.pf_trend_fragment_impl.usecase

import com.fennoria.trend_list_fragment_impl.TrendFragment
import com.fennoria.trend_list_fragment_impl.repository.TrendRepository
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import twitter4j.TwitterException

class TrendCacheFileLoader(val f: TrendFragment) {
    private val logger: MyLogger = f.logger

    fun startAsync() {
        logger.dd("preparing..., job: ${f.jobStatus}")
        f.coroutineTarget.launch {
            logger.dd("delaying...")
            delay(200)

            logger.dd("start")

            val trends = try {
                withContext(Dispatchers.IO) {
                    f.pagerFragmentViewModel.delayForInitialDBLoad(f.mainActivityViewModel)
                    TrendRepository(f).loadFromDisk()
                }
            } catch (e: TwitterException) {
                logger.e(e)
                return@launch
            }

            if (trends != null) {
                // キャッシュファイルがあれば更新する
                logger.dd("done : キャッシュファイルを採用する")
                f.restoreScrollPos()
                f.reflectTrendsToList(trends)
            } else {
                // キャッシュファイルがないので自動ロード
                logger.dd("done : キャッシュファイルがない(または一定時間経過した)ので自動ロードする")
                delay(100) // 少し空ける
                logger.dd("リロード開始")
                f.doReload()
            }
        }
    }
}
