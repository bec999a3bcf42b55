/*
 * Starts the main screen against the TwitterStubServer and checks each Twitter timeline tab
 * against what the same account reads straight from the server: the first page, refreshes, paging
 * to older rows, filling a gap and reloading from the page store. Each test reduces a tab to a
 * list of status ids, with "P" for a pager row. After an action, afterChange waits until the rows
 * differ and no job is running. Because Robolectric's looper and the loading threads run apart,
 * every wait alternates between advancing the main looper clock and sleeping, with a 10 second
 * limit.
 */
package com.fennoria.timeline_fragment_impl

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fennoria.FennoRia
import com.fennoria.MainScreen
import com.fennoria.R
import com.fennoria.common.Pref
import com.fennoria.common.util.PrefUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.PaneType
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_renderer_impl.TimelineAdapterViewHolder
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
import org.robolectric.shadows.ShadowDialog
import stubserver.TwitterStubServer
import twitter4j.Paging
import twitter4j.Status

/**
 * Timeline loading: the main screen's Twitter tabs load from the stand-in server, refresh,
 * page older rows, fill gaps, and keep their rows in the page store for the next start.
 */
@RunWith(RobolectricTestRunner::class)
class TimelineLoadingTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = TwitterStubServer()
    /**
     * This is a getter, so each use asks for the instance of whichever account is current at that
     * moment.
     */
    private val twitter get() = Twitter4JUtil.getTwitterInstance()

    @Before
    fun setUp() {
        MainScreen.prepare(server)
    }

    @After
    fun tearDown() = MainScreen.finish()

    /** Runs the main looper, its clock included, and the background work it waits for until the condition holds. */
    private fun waitUntil(state: () -> String = { "" }, condition: () -> Boolean) {
        // Each round moves the looper clock 10 ms and sleeps 10 ms of real time, failing with the
        // state text after 10 seconds.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out ${state()}", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    private fun start(): FennoRia = MainScreen.start().get()

    /**
     * Idle means no job is running in the pager view model.
     */
    private fun idle(f: TimelineFragment) = !f.pagerFragmentViewModel.isCurrentJobRunning()

    /** The main screen's tab of this type, made current, once its first load has ended. */
    private fun tab(main: FennoRia, type: PaneType): TimelineFragment {
        // This is the first tab whose pane has this type; a missing type throws here.
        val index = (0 until main.viewModel.tabCount).first { main.viewModel.paneInfo(it).type == type }
        main.binding.pager.setCurrentItem(index, false)
        var fragment: TimelineFragment? = null
        waitUntil({ state(main) }) {
            fragment = main.getCurrentFragmentAs(TimelineFragment::class.java)
            // The tab counts as loaded once it has at least one status row and its job has ended.
            fragment?.let { it.viewModel.mStatusList.any { row -> row.type == ListData.Type.STATUS } && idle(it) } == true
        }
        return fragment!!
    }

    /** What a timed-out wait saw: the current page, its row types and its first-load state. */
    private fun state(main: FennoRia): String {
        val f = main.getCurrentFragmentAs(TimelineFragment::class.java)
        return "page[${main.binding.pager.currentItem}] rows${f?.viewModel?.mStatusList?.map { it.type }} db[${f?.viewModel?.dbLoadState?.state}]"
    }

    /** The rows: the status ids, "P" for a pager row. */
    private fun rows(f: TimelineFragment): List<String> = f.viewModel.mStatusList.mapNotNull {
        // Row types other than status and pager are left out, so the lists compare only these two.
        when (it.type) {
            ListData.Type.STATUS -> it.id.toString()
            ListData.Type.PAGER -> "P"
            else -> null
        }
    }

    private fun ids(statuses: List<Status>) = statuses.map { it.id.toString() }

    /** Waits until the rows change from what they were before the action. */
    private fun afterChange(f: TimelineFragment, action: () -> Unit): List<String> {
        val before = rows(f)
        // An action that does not change the rows ends in a time-out.
        action()
        waitUntil { idle(f) && rows(f) != before }
        return rows(f)
    }

    /** Taps the row at this position on screen. */
    private fun tapRow(f: TimelineFragment, position: Int) {
        val list = f.mRecyclerViewPresenter.mRecyclerView
        list.scrollToPosition(position)
        // Scrolling binds the row later, so the test waits for the holder; the click goes to the
        // virtual row kept in the item view's tag.
        waitUntil { list.findViewHolderForAdapterPosition(position) != null }
        (list.findViewHolderForAdapterPosition(position)!!.itemView.tag as TimelineAdapterViewHolder).virtualRow.performClick()
    }

    @Test
    fun theHomeTabLoadsTheNewestPageFromTheServerWithAPagerRowBelow() {
        val home = tab(start(), PaneType.TW_HOME_TIMELINE)

        // The tab holds the server's first 30 posts, in the server's order, followed by one pager
        // row.
        assertEquals(ids(twitter.getHomeTimeline(Paging(1, 30))) + "P", rows(home))
    }

    @Test
    fun pullAndTheToolbarReloadButtonPutNewPostsOnTop() {
        val home = tab(start(), PaneType.TW_HOME_TIMELINE)
        val shown = rows(home)

        val first = twitter.updateStatus("first new post").id.toString()
        val refresh = home.view!!.findViewById<SwipeRefreshLayout>(R.id.refresh)
        // The refresh listener is private, so it is read by reflection and called directly instead
        // of performing a pull gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        // The new post goes on top, and the rows already shown stay below it unchanged.
        assertEquals(listOf(first) + shown, afterChange(home) { (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh() })

        val second = twitter.updateStatus("second new post").id.toString()
        // The toolbar's reload button puts the next new post above the first one.
        assertEquals(listOf(second, first) + shown, afterChange(home) { home.onClickBottomToolbarButton(BottomToolbarFunction.RELOAD) })
    }

    @Test
    fun tappingTheLastPagerRowAppendsOlderRowsUntilThereAreNone() {
        val home = tab(start(), PaneType.TW_HOME_TIMELINE)
        val all = ids(twitter.getHomeTimeline(Paging(1, 100)))
        // There must be more than 30 posts, so the first page cannot hold them all and a pager row
        // is needed.
        assertTrue(all.size > 30)

        // The first tap appends the older posts, and a pager row remains. The second tap finds
        // nothing older, so the pager row goes.
        assertEquals(all + "P", afterChange(home) { tapRow(home, rows(home).size - 1) })
        assertEquals(all, afterChange(home) { tapRow(home, rows(home).size - 1) })
    }

    @Test
    fun aRefreshThatDoesNotReachTheShownRowsLeavesAGapRowWhichFillsTheGapWhenTapped() {
        // The limit is committed before the screen starts, so the first load already uses a page
        // of 10.
        PrefUtil.sharedPreferences.edit().putString(Pref.KEY_TWEET_GET_LIMIT, "10").commit()
        val home = tab(start(), PaneType.TW_HOME_TIMELINE)
        val shown = rows(home)
        // That is 10 posts plus the pager row.
        assertEquals(11, shown.size)
        // Eleven new posts, one more than a page, are reversed so the newest comes first, as in
        // the timeline.
        val posted = (1..11).map { twitter.updateStatus("new post $it").id.toString() }.reversed()

        // The reload fetches only the 10 newest, so the eleventh new post is missing and a pager
        // row at position 10 marks the gap, above the rows shown before.
        assertEquals(posted.take(10) + "P" + shown, afterChange(home) { home.doReload() })

        // the gap row asks where to scroll after the load
        tapRow(home, 10)
        val title = context.getString(R.string.config_scroll_pos_after_acquired_gap)
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { shadowOf(it).title.toString() } == title }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val top = dialog.listView.adapter.getView(0, null, dialog.listView)
        // Choosing the first scroll option loads the gap: all 11 new posts, then the earlier rows,
        // which still end with their own pager row.
        assertEquals(posted + shown, afterChange(home) { dialog.listView.performItemClick(top, 0, 0) })
    }

    @Test
    fun theMentionsTabShowsTheServersMentions() {
        val mentions = tab(start(), PaneType.TW_REPLY)

        assertEquals(ids(twitter.getMentionsTimeline(Paging(1, 30))) + "P", rows(mentions))
    }

    @Test
    fun theUserTweetsTabShowsTheAccountsOwnPosts() {
        val tweets = tab(start(), PaneType.TW_USER_TWEET)

        assertEquals(ids(twitter.getUserTimeline(Paging(1, 30))) + "P", rows(tweets))
    }

    @Test
    fun theLikesTabShowsTheAccountsLikes() {
        val likes = tab(start(), PaneType.TW_LIKE)

        assertEquals(ids(twitter.getFavorites(Paging(1, 30))) + "P", rows(likes))
    }

    @Test
    fun theLoadedRowsAreKeptInThePageStoreAndShownAgainAtTheNextStart() {
        val controller = MainScreen.start()
        // The controller is kept so the activity can be stopped and destroyed before the second
        // start.
        val loaded = rows(tab(controller.get(), PaneType.TW_HOME_TIMELINE))
        // Tapping the last row, which is the pager row, loads the older posts.
        val older = afterChange(tab(controller.get(), PaneType.TW_HOME_TIMELINE)) {
            tapRow(tab(controller.get(), PaneType.TW_HOME_TIMELINE), loaded.size - 1)
        }
        Thread.sleep(200) // the raw JSON is written in the background
        controller.pause().stop().destroy()
        // The server is stopped before the second start, so the rows checked below are the ones
        // kept from the first run.
        server.stop()

        val home = tab(start(), PaneType.TW_HOME_TIMELINE)
        // The stored rows come back with their pager rows removed and a single pager row at the
        // end.
        assertEquals(older.filter { it != "P" } + "P", rows(home))
    }
}
