/*
 * Supplies the list of trend locations. It reads a cached JSON array from the account cache store
 * first and calls getAvailableTrends only when that read yields nothing. Each cached element is
 * one location's raw JSON, stored as a string; the API path writes these elements and loadFromDisk
 * turns them back into Location objects.
 */
package com.fennoria.trend_list_fragment_impl.repository

import com.fennoria.domain.Stats
import com.fennoria.trend_list_fragment_impl.TrendFragment

import jp.quasatro.util.MyLog

import twitter4j.JSONArray
import twitter4j.JSONException
import twitter4j.Location
import twitter4j.ResponseList
import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.TwitterObjectFactory

class AvailablePlaceRepository(private val trendFragment: TrendFragment) {
    companion object {
        private const val AVAILABLE_PLACE_CACHE_FILENAME = "available.json"
    }

    /**
     * Returns null when the file is missing or any element fails to parse, so a partly bad cache
     * is dropped whole rather than returned short.
     */
    fun loadFromDisk(): ArrayList<Location>? {
        val jsonString = trendFragment.accountCacheFileDataStore.loadAsString(AVAILABLE_PLACE_CACHE_FILENAME)

        if (jsonString == null) {
            MyLog.dd("キャッシュファイルなしまたは期限切れ")
            return null
        }

        val resultList = ArrayList<Location>()

        try {
            val jsonArray = JSONArray(jsonString)
            val itemCount = jsonArray.length()
            for (i in 0 until itemCount) {
                // Elements are read as strings because the API path puts each location's raw JSON
                // text in as a string entry.
                val rawJSON = jsonArray.getString(i)
                val location = TwitterObjectFactory.createLocation(rawJSON)
                resultList.add(location)
            }
        } catch (e: JSONException) {
            MyLog.e(e)
            return null // キャッシュ壊れ
        } catch (e: TwitterException) {
            MyLog.e(e)
            return null // キャッシュ壊れ
        }

        MyLog.dd("place cache file loaded, size[" + resultList.size + "]")
        return resultList
    }

    // loads place list
    @Throws(TwitterException::class)
    fun loadFromDiskOrAPI(twitter: Twitter): List<Location> {
        // An empty but readable cache is still non-null, so it is returned without a network call.
        return loadFromDisk() ?: Stats.useNetworkConnectionNoSuspend {
            // 新規取得
            val newPlaceList: ResponseList<Location> =
                trendFragment.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit(
                    "/twitter/available",
                    "getAvailableTrends"
                ) {
                    twitter.getAvailableTrends()
                }
            val jsonArray = JSONArray()
            for (location in newPlaceList) {
                jsonArray.put(TwitterObjectFactory.getRawJSON(location))
            }
            // Written before returning, so the next call is served from disk.
            trendFragment.accountCacheFileDataStore.saveAsString(
                AVAILABLE_PLACE_CACHE_FILENAME,
                jsonArray.toString()
            )
            newPlaceList
        }
    }
}
