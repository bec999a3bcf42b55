/*
 * Drives the search tab under Robolectric against TwitterStubServer. Each test starts the main
 * screen and turns the pager to the search pane, or to the last pane for a search saved as a tab.
 * It then waits for the SearchTimelineFragment whose searchName matches that pane, types queries
 * and taps buttons or dialog rows. Results are read from the view model's list as tweet ids, with
 * "P" for the row that pages older, and only once no job runs. Started screens come from the
 * shadow's next started Intent, and saved searches and recent hashtags are checked on the server
 * and in preferences.
 */
package com.fennoria.search_timeline_fragment_impl

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.FennoRia
import com.fennoria.MainScreen
import com.fennoria.common.Pref
import com.fennoria.common.util.PrefUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.DeckType
import com.fennoria.domain.PaneType
import com.fennoria.domain.RecentHashtags
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.DBLoadState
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
import twitter4j.SavedSearch

/** The search tab against the stand-in Twitter server. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = TwitterStubServer()

    @Before
    fun setUp() {
        // the first-run guide stays off: it is not what these tests drive
        PrefUtil.sharedPreferences.edit().putBoolean(Pref.KEY_SHOWCASE_VIEWED, true).commit()
        // Runs after the guide preference is set, so no screen started later shows the guide.
        MainScreen.prepare(server)
    }

    @After
    fun tearDown() = MainScreen.finish()

    /**
     * The lambdas give null until the awaited state is reached.
     */
    private fun <T> waitFor(what: String, value: () -> T?): T = MainScreen.waitFor(what, value = value)

    private fun startMain(intent: Intent? = null): FennoRia = MainScreen.start(intent).get()

    /** Turns the pager to the search tab (the last one of the deck with `last`). */
    private fun searchPage(main: FennoRia, last: Boolean = false): SearchTimelineFragment {
        val deck = main.viewModel.deckValue
        // The last pane is used after a search is saved as a tab, which these tests find at the
        // end of the deck.
        val index = if (last) deck.size - 1 else deck.indexOfFirst { it.type == PaneType.TW_SEARCH }
        main.binding.pager.setCurrentItem(index, false)
        return waitFor("the search page in ${main.supportFragmentManager.fragments}") {
            // The pager may keep several search fragments; matching the searchName of the chosen
            // pane picks that pane's one.
            main.supportFragmentManager.fragments.filterIsInstance<SearchTimelineFragment>()
                .firstOrNull { it.paneInfo.param.searchName == deck[index].param.searchName && it.view != null }
        }
    }

    /** The rows once loaded: tweet ids, "P" for the row that pages older. */
    private fun rows(f: SearchTimelineFragment, size: Int): List<String> = waitFor("$size rows") {
        // Status rows become their ids, the older-page row becomes "P", and any other row is
        // dropped.
        f.viewModel.mStatusList.mapNotNull { (it as? StatusListData)?.status?.id?.toString() ?: if (it.type == ListData.Type.SEARCH_NEXT_QUERY) "P" else null }
            .takeIf { it.size == size && !f.pagerFragmentViewModel.isCurrentJobRunning() }
    }

    private fun View.click(id: Int) = findViewById<View>(id).performClick()

    private fun search(f: SearchTimelineFragment, query: String) {
        f.requireView().findViewById<EditText>(R.id.search_edit).setText(query)
        f.requireView().click(R.id.search_button)
    }

    /** Taps the item of the menu shown with that label (the row's text carries the tap). */
    private fun tapMenu(label: String) = waitFor("the menu with $label") {
        // Unlike the menus of the profile tests, the label must match the row text exactly, and
        // the tap goes to that text view.
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().filter { it.isShowing && it.listView != null }.firstNotNullOfOrNull { d ->
            (0 until d.listView.adapter.count).map { d.listView.adapter.getView(it, null, d.listView).findViewById<TextView>(android.R.id.text1) }
                .firstOrNull { it?.text?.toString() == label }
        }
    }.performClick()

    private fun started(main: FennoRia): Intent = waitFor("the started screen") { shadowOf(main).nextStartedActivity }

    /**
     * Ids are offsets from 1790000000000000000; id(108) gives "1790000000000000108".
     */
    private fun id(n: Int) = (1790000000000000000 + n).toString()

    @Test
    fun aTypedQueryShowsTheHitsAndThePagerRowAddsTheOlderOnes() {
        // With a limit of 2 per request, the first page holds two hits followed by the pager row.
        PrefUtil.sharedPreferences.edit().putString(Pref.KEY_TWEET_GET_LIMIT, "2").commit()
        val f = searchPage(startMain())
        search(f, "#books")
        assertEquals(listOf(id(108), id(26), "P"), rows(f, 3))

        val list = f.requireView().findViewById<RecyclerView>(R.id.list)
        waitFor("the pager row") {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            // Position 2 is the pager row, after the two hits.
            list.findViewHolderForAdapterPosition(2)
        }.itemView.click(R.id.virtual_row)
        // Tapping it replaces the pager row with the older hit, so there are still three rows.
        assertEquals(listOf(id(108), id(26), id(19)), rows(f, 3))
    }

    @Test
    fun anEmptyQueryLoadsNothingAndStopsThePullSpinner() {
        val f = searchPage(startMain())
        f.requireView().click(R.id.search_button)
        // The spinner is forced on before the refresh, so the wait shows that a refresh with no
        // query clears it.
        f.setSwipeRefreshLayoutRefreshing(true)
        f.onRefresh()
        waitFor("the spinner stopped") { f.mSwipeRefreshLayout!!.isRefreshing.takeIf { !it } }
        assertEquals(emptyList<String>(), rows(f, 0))
    }

    @Test
    fun savedSearchesLoadFromTheToolbarSearchButtonAndTheSaveDeleteButtonDeletesAndSaves() {
        val twitter = Twitter4JUtil.getTwitterInstance()
        val f = searchPage(startMain())
        // the page's first load from the page store ends first: a job of a page that ends drops
        // what another job of the page still running brings (here the saved searches)
        waitFor("the page's first load") { f.takeIf { it.viewModel.dbLoadState.state == DBLoadState.State.Done && !it.pagerFragmentViewModel.isCurrentJobRunning() } }
        // The toolbar's search button opens the menu of saved searches.
        f.onClickBottomToolbarButton(BottomToolbarFunction.SEARCH)
        tapMenu("#coffee")
        assertEquals(listOf(id(111), id(101)), rows(f, 2))
        val button = f.requireView().findViewById<Button>(R.id.search_save_delete_button)
        // A query that is already saved offers Delete.
        assertEquals(context.getString(R.string.search_delete_button), button.text)
        assertTrue(button.isShown)

        // Deleting empties the server's saved searches and switches the label to Save.
        button.performClick()
        waitFor("the Save label") { button.text.takeIf { it == context.getString(R.string.search_save_button) } }
        assertEquals(emptyList<SavedSearch>(), twitter.savedSearches)

        // Saving again stores the query once more and brings back Delete.
        button.performClick()
        waitFor("the Delete label") { button.text.takeIf { it == context.getString(R.string.search_delete_button) } }
        assertEquals(listOf("#coffee"), twitter.savedSearches.map { it.query })
    }

    @Test
    fun theSearchBecomesAHomeTabThatSearchesItsQuery() {
        val main = startMain()
        val f = searchPage(main)
        f.requireView().findViewById<EditText>(R.id.search_edit).setText("#ramen")
        f.requireView().click(R.id.search_save_to_tab_button)
        // The started screen is consumed so the new main screen below starts cleanly.
        started(main)

        val tab = searchPage(startMain(), last = true)
        assertEquals("#ramen", tab.paneInfo.param.searchName)
        // The new tab runs its own query and shows its single hit.
        assertEquals(listOf(id(33)), rows(tab, 1))
    }

    @Test
    fun theSearchBarButtonsOpenHashtagUserAndOptionScreensAndHashtagsCanBeRemoved() {
        // Stores a recent hashtag, so the hashtag menu has the "#Kotlin" row.
        RecentHashtags.add("Kotlin")
        val main = startMain()
        val f = searchPage(main)
        f.requireView().click(R.id.hashtag_button)
        tapMenu("#Kotlin")
        val hashtag = started(main)
        assertEquals(DeckType.SEARCH, DeckType.fromInt(hashtag.getIntExtra("FENNORIA_TYPE", -1)))
        // The hashtag intent, run in a new main screen, searches for that tag.
        assertEquals(listOf(id(104), id(25)), rows(searchPage(startMain(hashtag)), 2))

        f.requireView().findViewById<EditText>(R.id.search_edit).setText("carol")
        f.requireView().click(R.id.user_menu_button)
        tapMenu(context.getString(R.string.menu_search_user))
        val user = started(main)
        assertEquals(listOf(DeckType.SEARCH_USER, "carol"), listOf(DeckType.fromInt(user.getIntExtra("FENNORIA_TYPE", -1)), user.getStringExtra("TARGET_DATA")))

        f.requireView().click(R.id.search_config_button)
        assertEquals(3, started(main).getIntExtra("ConfigMode", -1))

        f.requireView().click(R.id.hashtag_button)
        (waitFor("the menu") { ShadowDialog.getLatestDialog() as? AlertDialog }).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // The menu's negative button opens a second dialog, an androidx AlertDialog with a list to
        // choose from.
        val choice = waitFor("the choice") { ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog }
        // Row 0 is "#Kotlin", the only recent hashtag.
        choice.listView.performItemClick(choice.listView.adapter.getView(0, null, choice.listView), 0, 0)
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The confirmation is a different dialog from the choice list, hence the identity check.
        waitFor("the confirmation") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it !== choice } }
            .getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The confirmed removal leaves no recent hashtags stored in preferences.
        waitFor("#Kotlin removed") { RecentHashtags.load(PrefUtil.sharedPreferences).takeIf { it.isEmpty() } }
    }
}
