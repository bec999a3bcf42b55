/*
 * Fetches trends for the saved place from the API and caches their raw JSON under a filename
 * supplied by the fragment. loadFromDisk reuses that file only while it is at most 15 minutes old.
 * Reading the cache also records the file's modification time in the view model, and the age check
 * then measures elapsed time from that value.
 */
package com.fennoria.trend_list_fragment_impl.repository

import com.fennoria.trend_list_fragment_impl.TrendFragment

import twitter4j.Trends
import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.TwitterObjectFactory

class TrendRepository(
    private val trendFragment: TrendFragment
) {
    private val logger = trendFragment.logger

    @Throws(TwitterException::class)
    fun loadFromAPI(twitter: Twitter): Trends? {
        logger.dd("start")

        // 設定取得(検索対象locationを選択されたものにする)
        val place = SelectedPlaceRepository().load()

        // Either unset default means no place was saved, so no request is made and null is
        // returned.
        if (place.name == null || place.woeid == -1) {
            logger.dd("no auth")
            return null
        }

        val trend = trendFragment.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit(
            "/twitter/trends/" + place.name,
            "getPlaceTrends"
        ) {
            twitter.getPlaceTrends(place.woeid)
        }

        // Without a filename the result is still returned, just not cached.
        val filename: String? = trendFragment.getTrendCacheFilename()
        if (filename != null) {
            val rawJSON = TwitterObjectFactory.getRawJSON(trend)
            trendFragment.accountCacheFileDataStore.saveAsString(filename, rawJSON)
        }

        return trend
    }

    @Throws(TwitterException::class)
    fun loadFromDisk(): Trends? {
        // ファイル名を取得する
        val filename: String? = trendFragment.getTrendCacheFilename()
        if (filename != null) {
            // ファイル名が決定できた場合、キャッシュファイルを読み込む
            logger.dd( "file load start[$filename]")
            val jsonString = trendFragment.accountCacheFileDataStore.loadAsString(filename)
            if (jsonString != null) {
                // Assumes that a file which just loaded also reports a modification time.
                val lastModified = trendFragment.accountCacheFileDataStore.getLastModified(filename)!!
                trendFragment.pagerFragmentViewModel.setLastLoadedTime(lastModified)
            }

            // 期限切れかどうかチェック
            val elapsedSecSinceLastLoaded = trendFragment.pagerFragmentViewModel.elapsedSecSinceLastLoaded
            logger.dd( "elapsed[${elapsedSecSinceLastLoaded}sec]")
            // 15 * 60 = 900 seconds, so a file 901 seconds old returns null and the caller has to
            // fetch again.
            return if (jsonString != null && elapsedSecSinceLastLoaded <= 15 * 60) {
                // 有効期限内ならキャッシュを利用する
                TwitterObjectFactory.createTrends(jsonString)
            } else {
                // キャッシュファイルなしまたは期限切れ=>再取得
                null
            }
        } else {
            logger.dd( "invalid filename(WOEID不明 => install直後など)")
        }
        return null
    }
}
