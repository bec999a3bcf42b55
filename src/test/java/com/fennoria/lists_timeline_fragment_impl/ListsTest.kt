/*
 * Drives the main screen through MainScreen against TwitterStubServer, testing the lists pages,
 * the per-list menu and ListEditActivity. Results are checked in two places: in the
 * ListsAdapterImpl items on screen, and through a Twitter4J client for account 1001 that reads the
 * same server. page switches the pager and waits until the fragment shows lists and has no job
 * running. tapMenu clicks a list's row and then one menu item. confirm presses the positive button
 * of the newest dialog. Most steps finish asynchronously, so each check either waits through
 * waitFor with a lambda that gives null until ready, or runs the main looper.
 */
package com.fennoria.lists_timeline_fragment_impl

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.FennoRia
import com.fennoria.MainScreen
import com.fennoria.db_api.listdata.UserListData
import com.fennoria.db_api.listdata.UserlistListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.DeckType
import com.fennoria.domain.LabelColor
import com.fennoria.domain.PaneType
import com.fennoria.list_edit.ListEditActivity
import com.fennoria.lists_timeline_fragment_impl.adapter.ListsAdapterImpl
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.TwitterStubServer

/** The lists tabs, the list menu and the list edit screen against the stand-in Twitter server. */
@RunWith(RobolectricTestRunner::class)
class ListsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = TwitterStubServer()
    /**
     * A getter, so every use asks Twitter4JUtil for the client. The assertions then read the
     * server state that the UI changed.
     */
    private val twitter get() = Twitter4JUtil.getTwitterInstance(AccountId(1001))
    private val looper get() = shadowOf(Looper.getMainLooper())
    private fun text(id: Int) = context.getString(id)

    @Before
    fun setUp() {
        MainScreen.prepare(server)
    }

    @After
    fun tearDown() = MainScreen.finish()

    private fun <T> waitFor(what: String, value: () -> T?): T = MainScreen.waitFor(what, value = value)

    private fun startMain(intent: Intent? = null): FennoRia = MainScreen.start(intent).get()

    /**
     * Opens the LISTS deck for account 1001 with a TARGET_DATA user. The third test uses it to
     * reach a memberships page, which it compares with the list names.
     */
    private fun listsIntent() = GlobalContext.get().get<ActivityProvider>()
        .createMainActivityIntent(context, DeckType.LISTS, AccountId(1001)).putExtra("TARGET_DATA", "alice")

    /**
     * Gives an empty list while the view is null, the RecyclerView has no adapter, or the adapter
     * is not a ListsAdapterImpl. Items that are not UserlistListData are skipped. An empty result
     * is therefore "not loaded yet" to page, but "all deleted" once a page is loaded.
     */
    private fun names(f: ListsFragment): List<String> =
        (f.view?.findViewById<RecyclerView>(R.id.list)?.adapter as? ListsAdapterImpl)?.items?.mapNotNull { (it as? UserlistListData)?.list?.name }.orEmpty()

    /** The pager's page of the type, made current, once its lists are shown. */
    private fun page(main: FennoRia, type: PaneType): ListsFragment {
        // false jumps straight to the page without a smooth scroll, so the fragment is current at
        // once.
        main.binding.pager.setCurrentItem(main.viewModel.deckValue.indexOfFirst { it.type == type }, false)
        return waitFor("the $type page") {
            // The fragment manager can hold several ListsFragments, so the match needs the pane
            // type, shown names and no running job. This guarantees the data has fully loaded
            // before page returns.
            main.supportFragmentManager.fragments.filterIsInstance<ListsFragment>()
                .firstOrNull { it.paneInfo.type == type && names(it).isNotEmpty() && !it.pagerFragmentViewModel.isCurrentJobRunning }
        }
    }

    private fun rowView(f: ListsFragment, position: Int): View {
        val list = f.requireView().findViewById<RecyclerView>(R.id.list)
        // View holders exist only for bound rows. Each pass scrolls, measures and lays out the
        // list at an exact 1080x1920, so the row at position gets bound.
        list.scrollToPosition(position)
        return waitFor("row $position") {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            list.findViewHolderForAdapterPosition(position)?.itemView
        }
    }

    private fun menuRows(dialog: AlertDialog): List<TextView> =
        (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getView(it, null, dialog.listView).findViewById(android.R.id.text1) }

    private fun shownMenuWith(text: String): AlertDialog? = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .lastOrNull { it.isShowing && it.listView != null && menuRows(it).any { row -> row.text.startsWith(text) } }

    /** Taps the list's row, then the item of the list menu. */
    private fun tapMenu(f: ListsFragment, name: String, item: String) {
        looper.idleFor(Duration.ofSeconds(1)) // past the repeated-tap guard
        // The list's name gives its row position, and the click goes to R.id.virtual_row, which
        // opens the list menu.
        rowView(f, names(f).indexOf(name)).findViewById<View>(R.id.virtual_row).performClick()
        menuRows(waitFor("the list menu") { shownMenuWith(item) }).first { it.text.startsWith(item) }.performClick()
        // Runs the main looper, so the work posted by the menu item happens before the caller
        // checks anything.
        looper.idle()
    }

    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    /**
     * Keeps only user rows, skipping any other items in the status list.
     */
    private fun users(f: TimelineFragment) = f.viewModel.mStatusList.mapNotNull { (it as? UserListData)?.user?.screenName }

    private fun timelinePage(intent: Intent, type: PaneType): TimelineFragment {
        val main = startMain(intent)
        return waitFor("the $type page") {
            main.supportFragmentManager.fragments.filterIsInstance<TimelineFragment>()
                .firstOrNull { it.paneInfo.type == type && it.viewModel.mStatusList.size > 1 && !it.pagerFragmentViewModel.isCurrentJobRunning }
        }
    }

    @Test
    fun theListsTabShowsMyListsThenSubscribedOnesReloadsAndKeepsThemForTheNextStart() {
        val lists = page(startMain(), PaneType.TW_LISTS)
        assertEquals(listOf("Friends", "Kitchen"), names(lists))
        val row = rowView(lists, 0)
        val nameLine = row.findViewById<TextView>(R.id.name_line_text).text.toString()
        assertTrue(nameLine, nameLine.startsWith("Friends") && nameLine.endsWith("@alice"))
        // As the expected text shows, the counts have no space between the number and the word.
        assertEquals("2members / 1subscriber", row.findViewById<TextView>(R.id.member_count_line_text).text.toString())

        // The list is created on the server through Twitter4J, not through the UI, so only RELOAD
        // can bring it onto the page.
        twitter.createUserList("Runners", true, "")
        lists.onClickBottomToolbarButton(BottomToolbarFunction.RELOAD)
        waitFor("the new list") { names(lists).takeIf { "Runners" in it && !lists.pagerFragmentViewModel.isCurrentJobRunning } }
        // The expected order puts the new list ahead of Friends, with the subscribed Kitchen last.
        assertEquals(listOf("Runners", "Friends", "Kitchen"), names(lists))

        // With the server stopped, the second start can only show lists the program kept from the
        // first run.
        server.stop()
        assertEquals(listOf("Runners", "Friends", "Kitchen"), names(page(startMain(), PaneType.TW_LISTS)))
    }

    @Test
    fun theListMenuOpensTheListItsMembersAndSubscribersSharesItAndAddsItToHome() {
        val main = startMain()
        val lists = page(main, PaneType.TW_LISTS)
        tapMenu(lists, "Friends", "Friends")
        // 7001 is the id the tests use for Friends. The menu row that starts with the list's own
        // name opens its timeline.
        assertEquals(7001L, timelinePage(shadowOf(main).nextStartedActivity, PaneType.TW_LIST).paneInfo.param.listId)

        tapMenu(lists, "Friends", text(R.string.menu_show_list_member))
        assertEquals(setOf("bob", "carol"), users(timelinePage(shadowOf(main).nextStartedActivity, PaneType.TW_LIST_MEMBER)).toSet())
        tapMenu(lists, "Friends", text(R.string.menu_show_list_subscribers))
        assertEquals(listOf("dave"), users(timelinePage(shadowOf(main).nextStartedActivity, PaneType.TW_LIST_SUBSCRIBERS)))

        tapMenu(lists, "Friends", text(R.string.menu_share_lists))
        assertEquals("https://twitter.com/alice/lists/friends", shadowOf(main).nextStartedActivity.dataString)

        tapMenu(lists, "Friends", text(R.string.menu_add_user_list_to_home))
        // The add-to-home intent is started as a new main screen, so its deck can be checked for a
        // TW_LIST pane with that id.
        val home = startMain(shadowOf(main).nextStartedActivity)
        assertTrue(home.viewModel.deckValue.any { it.type == PaneType.TW_LIST && it.param.listId == 7001L })
    }

    @Test
    fun theListMenuUnsubscribesAndDeletesAndTheUsersListsScreenSubscribesToAListSheIsIn() {
        val lists = page(startMain(), PaneType.TW_LISTS)
        tapMenu(lists, "Kitchen", text(R.string.menu_list_unscribe))
        confirm()
        waitFor("the list gone") { names(lists).takeIf { it == listOf("Friends") } }
        // Checks the server side, not only the page: the account no longer follows list 7002.
        assertFalse(twitter.showUserList(7002).isFollowing)

        tapMenu(lists, "Friends", text(R.string.menu_list_delete))
        confirm()
        waitFor("the row gone") { names(lists).takeIf { it.isEmpty() } }
        assertTrue(twitter.getUserLists(1001, true).isEmpty())

        val memberships = page(startMain(listsIntent()), PaneType.TW_LISTS_MEMBERSHIPS)
        assertEquals(listOf("Hikers", "Kitchen"), names(memberships))
        tapMenu(memberships, "Hikers", text(R.string.menu_list_subscribe))
        confirm()
        // takeIf gives null while isFollowing is false, so this waits until the subscription
        // reaches the server.
        waitFor("the subscription") { twitter.showUserList(7003).isFollowing.takeIf { it } }
    }

    @Test
    fun theListMenuSetsAndCancelsAColourLabelOnEveryMember() {
        val lists = page(startMain(), PaneType.TW_LISTS)
        val colour = LabelColor.getAllColorInfo().first()
        // Row 1 of the colour dialog picks the first colour and row 0 cancels the label. The loop
        // sets a label and then clears it, and each pass expects both members' user ids, 1002 and
        // 1003, to carry the value.
        for ((row, expected) in listOf(1 to colour.color, 0 to LabelColor.LABEL_COLOR_NONE)) {
            tapMenu(lists, "Friends", text(R.string.menu_set_all_color_label))
            // The colour dialog is found by its cancel row, since that text is shown only there.
            menuRows(waitFor("the colours") { shownMenuWith(text(R.string.menu_cancel_color_label_short)) })[row].performClick()
            looper.idle()
            confirm()
            waitFor("the labels") { listOf(1002L, 1003L).map { LabelColor.getUserColor(it) }.takeIf { it == listOf(expected, expected) } }
        }
    }

    @Test
    fun theListEditScreenCreatesAndEditsListsButNotWithoutAName() {
        val main = startMain()
        val lists = page(main, PaneType.TW_LISTS)
        val fab = main.findViewById<View>(R.id.main_fab)
        assertEquals(View.VISIBLE, fab.visibility)
        fab.performClick()
        val create = waitFor("the list edit screen") { shadowOf(main).nextStartedActivity }
        // The create intent carries the current account under ACCOUNT_ID, read here with 0 as the
        // default.
        assertEquals(1001L, create.getLongExtra("ACCOUNT_ID", 0))
        val edit = Robolectric.buildActivity(ListEditActivity::class.java, create).setup().get()
        val save = edit.findViewById<View>(R.id.save)
        save.performClick()
        assertEquals(text(R.string.no_list_name_error), ShadowToast.getTextOfLatestToast())
        // A save with no name only shows the toast. The server still has the 2 lists it had
        // before.
        assertEquals(2, twitter.getUserLists(1001, true).size)

        edit.findViewById<EditText>(R.id.name_edit).setText("Runners")
        edit.findViewById<EditText>(R.id.description_edit).setText("Early mornings")
        edit.findViewById<View>(R.id.privacy_private).performClick()
        save.performClick()
        waitFor("the result") { edit.isFinishing.takeIf { it } }
        val runners = twitter.getUserLists(1001, true).first { it.name == "Runners" }
        assertEquals("Early mornings" to false, runners.description to runners.isPublic)
        // Hands the edit screen's result intent to the main screen as the reply to create, which
        // makes the lists page show the new list.
        shadowOf(main).receiveResult(create, Activity.RESULT_OK, shadowOf(edit).resultIntent)
        waitFor("the created list") { names(lists).takeIf { "Runners" in it } }

        tapMenu(lists, "Friends", text(R.string.menu_list_edit))
        val rename = Robolectric.buildActivity(ListEditActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val name = rename.findViewById<EditText>(R.id.name_edit)
        // The rename screen loads the list asynchronously, so the test waits until the field holds
        // the current name before overwriting it.
        waitFor("the loaded list") { name.text.toString().takeIf { it == "Friends" } }
        name.setText("Close friends")
        rename.findViewById<View>(R.id.save).performClick()
        waitFor("the result") { rename.isFinishing.takeIf { it } }
        assertEquals("Close friends", twitter.showUserList(7001).name)
        // The result carries the name the list had before the change.
        assertEquals("Friends", shadowOf(rename).resultIntent.getStringExtra("ORIGINAL_LIST_NAME"))
    }
}
