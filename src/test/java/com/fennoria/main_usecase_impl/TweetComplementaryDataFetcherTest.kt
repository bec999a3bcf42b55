package com.fennoria.main_usecase_impl

import android.view.View
import com.fennoria.FennoRia
import com.fennoria.MainScreen
import com.fennoria.core.AppCache
import com.fennoria.domain.PaneType
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_renderer_impl.TimelineAdapterViewHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.TwitterStubServer

/** The complementary fetch of the rows on screen (v2 lookup against the stand-in server). */
@RunWith(RobolectricTestRunner::class)
class TweetComplementaryDataFetcherTest {
    private val server = TwitterStubServer()

    @Before
    fun setUp() {
        AppCache.clearAllCache()
        MainScreen.prepare(server, newStore = false)
    }

    @After
    fun tearDown() = MainScreen.finish()

    /** Runs the main looper, its clock and the background work it waits for, until the condition holds. */
    /** Starts the main screen on its home page and scrolls the tweet's row to the top: the row's holder, found anew each time. */
    private fun homeRowOf(statusId: Long): () -> TimelineAdapterViewHolder? {
        val main = MainScreen.start().get()
        val index = (0 until main.viewModel.tabCount).first { main.viewModel.paneInfo(it).type == PaneType.TW_HOME_TIMELINE }
        main.binding.pager.setCurrentItem(index, false)
        val fragment = MainScreen.waitFor("the home rows") {
            main.getCurrentFragmentAs(TimelineFragment::class.java)?.takeIf { it.viewModel.mStatusList.isNotEmpty() }
        }
        val position = fragment.viewModel.findStatusItemPosition(statusId)
        fragment.mRecyclerViewPresenter.scrollToPositionWithOffset(position, 0)
        return { fragment.mRecyclerViewPresenter.mRecyclerView.findViewHolderForAdapterPosition(position) as? TimelineAdapterViewHolder }
    }

    @Test
    fun homeRowWithAPollShowsThePollAfterTheFetch() {
        // carol's poll (the v1.1 timeline carries no poll)
        val row = homeRowOf(1790000000000000107L)
        // drawn before the batch is fetched: no poll yet
        assertEquals(View.GONE, MainScreen.waitFor("the row") { row() }.voteText.visibility)

        // the batch is fetched once no id has come for a while, then the row is drawn again
        val holder = MainScreen.waitFor("the poll") { row()?.takeIf { it.voteText.visibility == View.VISIBLE } }
        val text = holder.voteText.text.toString()
        assertTrue(text, listOf("Vim", "Emacs", "VS Code", "Other").all { it in text })
        assertEquals(View.VISIBLE, holder.voteAreaBorder.visibility)
    }

    @Test
    fun homeRowWithALinkShowsItsCardAfterTheFetch() {
        // bob's blog post, whose link has a preview
        val row = homeRowOf(1790000000000000110L)
        val holder = MainScreen.waitFor("the card") { row()?.takeIf { it.linkUrlBorder.visibility == View.VISIBLE } }
        assertEquals("Hello, world - Bob's blog", holder.linkUrlText.text.toString())
        assertEquals(View.VISIBLE, holder.linkUrlImage.visibility)
    }
}
