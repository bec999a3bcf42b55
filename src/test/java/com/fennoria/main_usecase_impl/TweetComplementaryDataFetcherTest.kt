package com.fennoria.main_usecase_impl

import android.content.Context
import android.os.Looper
import android.view.View
import com.fennoria.FennoRia
import com.fennoria.MainScreen
import com.fennoria.auth_impl.AccountProviderImpl
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.core.AppCache
import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_renderer_impl.TimelineAdapterViewHolder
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

/** The complementary fetch of the rows on screen (v2 lookup against the stand-in server). */
@RunWith(RobolectricTestRunner::class)
class TweetComplementaryDataFetcherTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = TwitterStubServer()
    private val properties = listOf("twitter4j.restBaseURL", "twitter4j.v2.restBaseURL")

    @Before
    fun setUp() {
        AppCache.clearAllCache()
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
        MainScreen.finish()
        properties.forEach { System.clearProperty(it) }
        server.stop()
    }

    /** Runs the main looper, its clock and the background work it waits for, until the condition holds. */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.nanoTime() + 10_000_000_000L
        while (!condition()) {
            assertTrue("timed out", System.nanoTime() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    @Test
    fun homeRowWithAPollShowsThePollAfterTheFetch() {
        val main = MainScreen.start().get()
        val index = (0 until main.viewModel.tabCount).first { main.viewModel.paneInfo(it).type == PaneType.TW_HOME_TIMELINE }
        main.binding.pager.setCurrentItem(index, false)
        var home: TimelineFragment? = null
        waitUntil {
            home = main.getCurrentFragmentAs(TimelineFragment::class.java)
            home?.viewModel?.mStatusList?.isNotEmpty() == true
        }
        val fragment = home!!
        // carol's poll (the v1.1 timeline carries no poll), scrolled to the top of the page
        val position = fragment.viewModel.findStatusItemPosition(1790000000000000107L)
        fragment.mRecyclerViewPresenter.scrollToPositionWithOffset(position, 0)

        val row = { fragment.mRecyclerViewPresenter.mRecyclerView.findViewHolderForAdapterPosition(position) as? TimelineAdapterViewHolder }
        var holder: TimelineAdapterViewHolder? = null
        waitUntil {
            holder = row()
            holder != null
        }
        // drawn before the batch is fetched: no poll yet
        assertEquals(View.GONE, holder!!.voteText.visibility)

        // the batch is fetched once no id has come for a while, then the row is drawn again
        waitUntil {
            holder = row()
            holder?.voteText?.visibility == View.VISIBLE
        }
        val text = holder!!.voteText.text.toString()
        assertTrue(text, listOf("Vim", "Emacs", "VS Code", "Other").all { it in text })
        assertEquals(View.VISIBLE, holder!!.voteAreaBorder.visibility)
    }
}
