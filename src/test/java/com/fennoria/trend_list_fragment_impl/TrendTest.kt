/*
 * Runs the main screen under Robolectric against a local TwitterStubServer and checks the trend
 * pane: the trends shown for the SIM country, the place picker and how it loads further places,
 * the search that a tapped trend opens, and the place found from the device location. Each test is
 * bracketed by MainScreen.prepare(server) in setUp and MainScreen.finish() in tearDown. The
 * helpers switch the pager to the TW_TREND pane, then wait through MainScreen.waitFor until a
 * lambda gives a non-null value, so each check holds off until the rows or views show what it
 * expects. The chosen place is read back from the SelectedLocationWoeid preference.
 */
package com.fennoria.trend_list_fragment_impl

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.telephony.TelephonyManager
import com.fennoria.FennoRia
import com.fennoria.MainScreen
import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.PaneType
import com.fennoria.search_timeline_fragment_impl.SearchTimelineFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.TwitterStubServer

/** The trend tab against the stand-in Twitter server. */
@RunWith(RobolectricTestRunner::class)
class TrendTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = TwitterStubServer()
    private val japan = listOf("#ランチ", "#books", "花見")

    @Before
    fun setUp() {
        MainScreen.prepare(server)
    }

    @After
    fun tearDown() = MainScreen.finish()

    private fun <T> waitFor(what: String, value: () -> T?): T = MainScreen.waitFor(what, value = value)

    /**
     * The first two tests choose their starting place by the SIM country set on the shadow
     * TelephonyManager.
     */
    private fun simCountry(iso: String) =
        shadowOf(context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setSimCountryIso(iso)

    /**
     * Starts a new screen unless one is passed, then jumps to the trend pane without smooth
     * scrolling. It waits for a TrendFragment that has a view and skips any that has none.
     */
    private fun trendPage(main: FennoRia = MainScreen.start().get()): TrendFragment {
        main.binding.pager.setCurrentItem(main.viewModel.deckValue.indexOfFirst { it.type == PaneType.TW_TREND }, false)
        return waitFor("the trend page") { main.supportFragmentManager.fragments.filterIsInstance<TrendFragment>().firstOrNull { it.view != null } }
    }

    /**
     * Keeps only the trend rows of the adapter and waits until their names equal the expected
     * list, in the same order.
     */
    private fun trends(f: TrendFragment, expected: List<String>): List<String> {
        var names = listOf<String>()
        waitFor("trends $expected, saw $names") {
            names = f.mRecyclerViewPresenter.mRecyclerView.let { it.adapter as TrendAdapter }.items
                .mapNotNull { (it as? TrendFragment.TrendListData)?.trend?.name }
            names.takeIf { it == expected }
        }
        return names
    }

    private fun places(f: TrendFragment) = f.binding.placeSpinner.adapter.let { a -> (0 until a.count).map { "${a.getItem(it)}" } }

    /** What the user's pick in the place list does. */
    private fun pick(f: TrendFragment, position: Int) =
        f.binding.placeSpinner.run { onItemSelectedListener!!.onItemSelected(this, null, position, 0) }

    @Test
    fun theSimCountryShowsItsTrendsAndTheNextStartReadsThemFromTheCacheFile() {
        simCountry("jp")
        trends(trendPage(), japan)
        assertEquals(23424856, PrefUtil.sharedPreferences.getInt("SelectedLocationWoeid", -1))

        // With the server stopped, the second start can show the trends only from what the first
        // start kept.
        server.stop()
        trends(trendPage(), japan)
    }

    @Test
    fun anotherPlaceIsPickedFromTheAvailableOnesAndATappedTrendIsSearched() {
        simCountry("jp")
        val main = MainScreen.start().get()
        val f = trendPage(main)
        trends(f, japan)
        assertEquals(listOf(context.getString(R.string.load_another_locations), "Japan"), places(f))

        // Position 0 is the entry that loads the other places. Once they are loaded, position 0 is
        // Worldwide, so the second pick selects that place and its trends.
        pick(f, 0)
        waitFor("all places") { places(f).takeIf { it == listOf("Worldwide", "Japan") } }
        pick(f, 0)
        trends(f, listOf("#coffee", "#Kotlin", "Friday"))

        val list = f.mRecyclerViewPresenter.mRecyclerView
        // Clicking virtual_row in the second row opens the search page, whose query the next lines
        // expect to be that row's trend.
        waitFor("the row") { list.findViewHolderForAdapterPosition(1) }.itemView.findViewById<android.view.View>(R.id.virtual_row).performClick()
        val search = waitFor("the search page") { main.supportFragmentManager.fragments.filterIsInstance<SearchTimelineFragment>().firstOrNull { it.view != null } }
        assertEquals("#Kotlin", waitFor("the query") { search.searchText?.takeIf { it.isNotEmpty() } })
    }

    @Test
    fun theCompassFindsTheClosestPlaceToTheDeviceLocation() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        locationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 35.0
            longitude = 135.0
            time = System.currentTimeMillis()
        })
        val f = trendPage()
        f.binding.compassButton.performClick()
        trends(f, japan)
        assertEquals(23424856, PrefUtil.sharedPreferences.getInt("SelectedLocationWoeid", -1))
    }
}
