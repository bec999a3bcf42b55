/*
 * Fetches the trend places closest to a fixed latitude and longitude, using a Twitter instance
 * supplied by FragmentCoroutineUtil. The same background call also fills the fragment's stored
 * list of available places when that list is still empty.
 */
package com.fennoria.pf_trend_fragment_impl.usecase

import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.trend_list_fragment_impl.TrendFragment
import com.fennoria.trend_list_fragment_impl.repository.AvailablePlaceRepository
import org.koin.core.component.KoinComponent
import twitter4j.GeoLocation
import twitter4j.Location
import twitter4j.ResponseList
import twitter4j.Twitter
import twitter4j.TwitterException

class ClosestPlaceLoadUseCase(
    private val f: TrendFragment,
    private val mLatitude: Double,
    private val mLongitude: Double,
) : KoinComponent {

    @Throws(TwitterException::class)
    fun doInBackgroundWithInstanceFragment(twitter: Twitter, fragment: TrendFragment): ResponseList<Location> {
        // The request runs inside withProfileRateLimit, under the given endpoint and method
        // labels.
        val list = fragment.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit("/twitter/closest", "getClosestTrends") {
            twitter.getClosestTrends(GeoLocation(mLatitude, mLongitude))
        }
        // Available places are loaded only when the fragment has none, so later calls reuse the
        // stored list; a TwitterException from either request is not caught here.
        if (fragment.getAvailablePlaces() == null) {
            fragment.setAvailablePlaces(AvailablePlaceRepository(fragment).loadFromDiskOrAPI(twitter))
        }
        return list
    }

    suspend fun loadAsync(): ResponseList<Location>? {
        // Passes null where AvailablePlaceLoadUseCase passes a loading text.
        return FragmentCoroutineUtil.runWithTwitterInstanceFragment(f, null) {
            doInBackgroundWithInstanceFragment(it, f)
        }
    }
}
