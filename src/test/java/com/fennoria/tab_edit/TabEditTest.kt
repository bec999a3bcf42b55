/*
 * Drives the tab editor the way a user does: it opens the editor from the main screen's menu, taps
 * rows and entries in the list dialogs the editor shows, and hands the result back to the main
 * screen. Robolectric's main looper only moves when told to, so the helpers idle it and poll with
 * time limits instead of expecting dialogs and relayouts at once. open must run first in each
 * test, since it sets the intent later passed to receiveResult. Expected decks are worked out from
 * the deck read at the start.
 */
package com.fennoria.tab_edit

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.espian.showcaseview.ShowcaseView
import com.fennoria.FennoRia
import com.fennoria.MainScreen
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.domain.PaneType
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.TwitterStubServer

/**
 * Tab edit: opened from the main screen's menu, its item menu and add menu change the
 * deck, which is saved and shown on the main screen.
 */
@RunWith(RobolectricTestRunner::class)
class TabEditTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = TwitterStubServer()

    @Before
    fun setUp() {
        MainScreen.prepare(server)
    }

    @After
    fun tearDown() = MainScreen.finish()

    private fun <T> waitFor(what: String, value: () -> T?): T = MainScreen.waitFor(what, value = value)

    /**
     * Builds each row's view from the adapter rather than reading laid-out children, so rows can
     * be read before the list is drawn.
     */
    private fun rows(dialog: AlertDialog): List<TextView> =
        (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getView(it, null, dialog.listView).findViewById(android.R.id.text1) }

    /** Taps the row that starts with the text in the showing list dialog that has it. */
    private fun pick(text: String) {
        // Polls for up to 10 seconds. Each round moves the main looper clock 100 ms, looks at the
        // newest showing dialog that has a list, and taps the first row whose text starts with the
        // given text.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val shown = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing && it.listView != null }?.let(::rows)
            shown?.firstOrNull { it.text.startsWith(text) }?.let { it.performClick(); return }
            // Once the deadline passes, this fails and reports the rows it saw and the latest
            // toast.
            assertTrue("no $text in ${shown?.map { it.text }} toast[${ShadowToast.getTextOfLatestToast()}]", System.currentTimeMillis() < end)
            // A short real sleep lets background work go on between rounds.
            Thread.sleep(20)
        }
    }

    /** The row's view, once the list is laid out again. */
    private fun row(edit: TabEditActivity, position: Int): View {
        // Child index is taken as adapter position, which holds only while the list starts at its
        // first row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return edit.recyclerView.getChildAt(position)
    }

    /**
     * The !! throws if the deck has not been loaded yet.
     */
    private fun types(edit: TabEditActivity) = edit.mDeck.value!!.value.map { it.type }

    /** The main screen, and the tab editor its menu starts. */
    private lateinit var intent: Intent

    /**
     * Returns the main screen together with an editor built from the same intent the main screen
     * started for a result, so the result can be handed back to it.
     */
    private fun open(): Pair<FennoRia, TabEditActivity> {
        val main = MainScreen.start().get()
        shadowOf(main).clickMenuItem(com.fennoria.R.string.menu_page_config)
        intent = shadowOf(main).nextStartedActivityForResult.intent
        // setup() takes the activity through create, start and resume before it is used.
        return main to Robolectric.buildActivity(TabEditActivity::class.java, intent).setup().get()
    }

    @Test
    fun itemMenuAndAddMenuEditTheDeckTheMainScreenShows() {
        val (main, edit) = open()
        val before = types(edit)
        // The editor starts from the deck the main screen shows.
        assertEquals(main.viewModel.deckValue.map { it.type }, before)

        // the first-run guide holds the item menus until its button is pressed
        val guide = waitFor("the guide") { (edit.window.decorView as ViewGroup).let { d -> (0 until d.childCount).map(d::getChildAt) }.filterIsInstance<ShowcaseView>().firstOrNull() }
        // The flag is set while the guide shows and cleared by the guide's button.
        assertTrue(edit.mEnableShowcaseView)
        guide.button.performClick()
        assertFalse(edit.mEnableShowcaseView)

        // row 1: move to the bottom; then the new row 1: delete
        row(edit, 1).performClick()
        pick(context.getString(R.string.menu_scroll_to_bottom))
        // With a deck A, B, C, D, moving row 1 gives A, C, D, B. Row 0 is left alone, so it is
        // dropped before comparing.
        assertEquals(before.drop(2) + before[1], types(edit).drop(1))
        // Row 1 now holds what was row 2, so the delete leaves A, D, B.
        row(edit, 1).performClick()
        pick(context.getString(R.string.menu_delete_tab))
        // the add menu offers the deleted pane again
        shadowOf(edit).clickMenuItem(1)
        pick(before[2].let { t -> main.viewModel.deckValue.first { it.type == t }.getDefaultPageTitle(context) })
        // Appending the re-added pane gives A, D, B, C.
        val edited = listOf(before[0]) + before.drop(3) + before[1] + before[2]
        assertEquals(edited, types(edit))

        // back on the main screen, the saved deck is the one shown
        shadowOf(main).receiveResult(intent, shadowOf(edit).resultCode, null)
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        // The main screen's deck now matches the edited order.
        assertEquals(edited, main.viewModel.deckValue.map { it.type })
    }

    @Test
    fun aTabMovedToTheTopShowsItsOwnRows() {
        val (main, edit) = open()
        // the first tab's page is made (and keeps a saved state) before the edit
        main.binding.pager.setCurrentItem(0, false)
        waitFor("the first page") { main.mFragmentPagerAdapter?.getFragment(0)?.view }
        waitFor("the guide") { edit.mEnableShowcaseView.takeIf { it } }
        // Clearing the flag directly skips the guide instead of pressing its button.
        edit.mEnableShowcaseView = false
        // The home tab is found by type, wherever the deck put it, and moved to the top.
        row(edit, types(edit).indexOf(PaneType.TW_HOME_TIMELINE)).performClick()
        pick(context.getString(R.string.menu_scroll_to_top))

        shadowOf(main).receiveResult(intent, shadowOf(edit).resultCode, null)
        main.binding.pager.setCurrentItem(0, false)
        // Position 0 must hold a timeline for the home pane with status rows, not the fragment
        // created there before the edit.
        val page = waitFor("the home rows on the first page") {
            (main.mFragmentPagerAdapter?.getFragment(0) as? TimelineFragment)?.takeIf { f -> f.viewModel.mStatusList.any { it is StatusListData } }
        }
        assertEquals(PaneType.TW_HOME_TIMELINE, page.paneInfo.type)
    }

    @Test
    fun listAndSavedSearchTabsComeFromTheServer() {
        val (_, edit) = open()
        waitFor("the guide") { edit.mEnableShowcaseView.takeIf { it } }
        edit.mEnableShowcaseView = false
        shadowOf(edit).clickMenuItem(1)
        // The lists entry opens a second dialog of the server's lists, and one of them is picked
        // by its title.
        pick(context.getString(R.string.pane_name_lists))
        pick("Friends (2)")
        val list = edit.mDeck.value!!.value.last()
        assertEquals(PaneType.TW_LIST, list.type)
        // The new pane is appended last and carries the list's id.
        assertEquals(7001L, list.param.listId)

        shadowOf(edit).clickMenuItem(1)
        pick(context.getString(R.string.pane_name_search))
        // The search entry lists saved searches, and the one picked becomes the pane's search
        // name.
        pick("#coffee")
        val search = edit.mDeck.value!!.value.last()
        assertEquals(PaneType.TW_SEARCH, search.type)
        assertEquals("#coffee", search.param.searchName)
    }
}
