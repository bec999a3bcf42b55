/*
 * Loads the places that have trends for the fragment. It hands AvailablePlaceRepository's
 * disk-or-API lookup to FragmentCoroutineUtil.runWithTwitterInstanceFragment, which supplies the
 * Twitter instance, and returns a nullable list.
 */
package com.fennoria.pf_trend_fragment_impl.usecase

import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.trend_list_fragment_impl.TrendFragment
import com.fennoria.trend_list_fragment_impl.repository.AvailablePlaceRepository
import twitter4j.Location

class AvailablePlaceLoadUseCase(
    private val f: TrendFragment,
) {
    suspend fun loadAsync(): List<Location>? {
        return FragmentCoroutineUtil.runWithTwitterInstanceFragment(f, "Loading...") {
            // 利用可能なPlaceのリストを取得
            AvailablePlaceRepository(f).loadFromDiskOrAPI(it)
        }
    }
}
