package com.fennoria.search_timeline_fragment_impl

import android.content.Intent
import android.database.sqlite.SQLiteOpenHelper
import android.os.Looper
import android.view.View
import com.fennoria.FennoRia
import com.fennoria.auth_impl.AccountProviderImpl
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.common.Pref
import com.fennoria.common.util.PrefUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.db_impl.MyDatabaseUtil
import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import java.nio.file.Path
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.TwitterStubServer

/** Issue 13: the search tab against the stand-in Twitter server. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = TwitterStubServer()
    private val properties = listOf("twitter4j.restBaseURL", "twitter4j.v2.restBaseURL")

    @Before
    fun setUp() {
        // the first-run guide stays off: it is not what these tests drive
        PrefUtil.sharedPreferences.edit().putBoolean(Pref.KEY_SHOWCASE_VIEWED, true).commit()
        val helper = MyDatabaseUtil::class.java.getDeclaredField("helper").apply { isAccessible = true }
        (helper.get(MyDatabaseUtil) as? SQLiteOpenHelper)?.close()
        helper.set(MyDatabaseUtil, null)
        server.start(0, Path.of("stubs/seed.json"))
        System.setProperty(properties[0], server.baseUrl + "/1.1/")
        System.setProperty(properties[1], server.baseUrl + "/2/")
        val alice = AccountId(1001)
        AccountRepositoryImpl(context).addNewAccount(alice, ScreenName("alice"), InstanceName.twitter, "1001-alice-token", "alice-secret", "")
        AccountProviderImpl(context).saveCurrentAccountToSharedPreferences(
            alice, ScreenNameWIN(ScreenName("alice"), InstanceName.twitter), "1001-alice-token", "alice-secret", ""
        )
    }

    @After
    fun tearDown() {
        properties.forEach { System.clearProperty(it) }
        server.stop()
    }

    private fun <T> waitFor(what: String, value: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            value()?.let { return it }
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    private fun startMain(intent: Intent? = null): FennoRia = Robolectric.buildActivity(FennoRia::class.java, intent).setup().get()

    /** Turns the pager to the search tab (the last one of the deck with `last`). */
    private fun searchPage(main: FennoRia, last: Boolean = false): SearchTimelineFragment {
        val deck = main.viewModel.deckValue
        val index = if (last) deck.size - 1 else deck.indexOfFirst { it.type == PaneType.TW_SEARCH }
        main.binding.pager.setCurrentItem(index, false)
        return waitFor("the search page in ${main.supportFragmentManager.fragments}") {
            main.supportFragmentManager.fragments.filterIsInstance<SearchTimelineFragment>()
                .firstOrNull { it.paneInfo.param.searchName == deck[index].param.searchName && it.view != null }
        }
    }

    /** The rows once loaded: tweet ids, "P" for the row that pages older. */
    private fun rows(f: SearchTimelineFragment, size: Int): List<String> = waitFor("$size rows") {
        f.viewModel.mStatusList.map { (it as? StatusListData)?.status?.id?.toString() ?: if (it.type == ListData.Type.SEARCH_NEXT_QUERY) "P" else "$it" }
            .takeIf { it.size == size && !f.pagerFragmentViewModel.isCurrentJobRunning() }
    }

    private fun View.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun anEmptyQueryLoadsNothingAndStopsThePullSpinner() {
        val f = searchPage(startMain())
        f.requireView().click(R.id.search_button)
        f.setSwipeRefreshLayoutRefreshing(true)
        f.onRefresh()
        waitFor("the spinner stopped") { f.mSwipeRefreshLayout!!.isRefreshing.takeIf { !it } }
        assertEquals(emptyList<String>(), rows(f, 0))
    }
}
