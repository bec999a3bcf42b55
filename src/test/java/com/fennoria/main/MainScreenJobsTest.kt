/*
 * Robolectric tests of the work that the main screen's toolbar buttons, menus and helper
 * activities start, each test run against a fresh TwitterStubServer with the first-run guide
 * marked as seen. start writes chosen functions into the highest-numbered toolbar slots through
 * saved preferences before the screen starts. tearDown puts each button's default function back,
 * because BottomToolbar.buttons outlives any one test. home waits until the home page has loaded,
 * menus are found through ShadowDialog and tapped through their text1 labels, and started drains
 * the queue of started activity intents.
 */
package com.fennoria.main

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.FennoRia
import com.fennoria.MainScreen
import com.fennoria.auth_impl.AccountProviderImpl
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.common.Pref
import com.fennoria.common.util.PrefUtil
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.db_impl.EventLogDataStoreImpl
import com.fennoria.domain.AccountId
import com.fennoria.domain.BottomToolbar
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.EventLog
import com.fennoria.domain.InstanceName
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.main.ui.IntentAccepterForPhoto
import com.fennoria.main.ui.IntentAccepterForText
import com.fennoria.main.ui.RestartActivity
import com.fennoria.main.ui.TweetSelectActivity
import com.fennoria.timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_renderer_impl.TimelineAdapterViewHolder
import g3.IconDescription
import g3.PauseIcon
import g3.RefreshIcon
import java.time.Duration
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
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
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import stubserver.TwitterStubServer

/**
 * The jobs of the main screen's chrome as FennoRia starts them: the reload icon, the
 * media-only and jump-to-tab buttons, the trend plug-in menu, shared photos, restart, multi-select
 * and the event log.
 */
@RunWith(RobolectricTestRunner::class)
class MainScreenJobsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A new server for each test, since JUnit makes a new instance per test.
     */
    private val server = TwitterStubServer()

    @Before
    fun setUp() {
        MainScreen.prepare(server)
        // With the guide flag committed up front, no test here sees the first-run guide.
        PrefUtil.sharedPreferences.edit().putBoolean(Pref.KEY_SHOWCASE_VIEWED, true).commit()
    }

    @After
    fun tearDown() {
        MainScreen.finish()
        // the toolbar's buttons are kept in one object for the process
        BottomToolbar.buttons.forEach { it.function = it.defaultFunction }
    }

    /**
     * Posted UI work runs only when this advances the paused main looper's clock, here by 300 ms.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    /**
     * The lambda returns null while the thing waited for is missing, and the result is never null.
     */
    private fun <T> waitFor(what: String, value: () -> T?): T = MainScreen.waitFor(what, value = value)

    /** The main screen with these bottom toolbar buttons (1 to 8) in place of the first ones. */
    private fun start(vararg functions: BottomToolbarFunction): FennoRia {
        PrefUtil.sharedPreferences.edit().apply {
            // Slots are counted up to 8: two functions go to ToolbarFunctionButton7 and 8, and
            // four go to 5 to 8.
            functions.forEachIndexed { i, f -> putInt("ToolbarFunctionButton${8 - functions.size + i + 1}", f.rawValue) }
        }.commit()
        // idle lets the screen's startup work run before the test uses it.
        return MainScreen.start().get().also { idle() }
    }

    /** The home tab made current, once its first load has ended. */
    private fun home(main: FennoRia): TimelineFragment {
        val index = main.viewModel.deckValue.indexOfFirst { it.type == PaneType.TW_HOME_TIMELINE }
        // The pager is set directly, with no tap.
        main.binding.pager.currentItem = index
        // The adapter's fragment must be a TimelineFragment with status rows and no job running;
        // until then the cast or takeIf yields null and the wait goes on.
        return waitFor("the home rows") {
            (main.mFragmentPagerAdapter?.getFragment(index) as? TimelineFragment)
                ?.takeIf { f -> f.viewModel.mStatusList.any { it is StatusListData } && !f.pagerFragmentViewModel.isCurrentJobRunning() }
        }
    }

    private fun buttonOf(main: FennoRia, function: BottomToolbarFunction) =
        main.findViewById<ImageButton>(BottomToolbar.buttons.first { it.function == function }.buttonId)

    /**
     * The newest showing AlertDialog that has a list adapter, waited for because menus appear
     * after posted work.
     */
    private fun shownMenu(): AlertDialog = waitFor("a menu") {
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing && it.listView?.adapter != null }
    }

    private fun rows(menu: AlertDialog): List<View> =
        (0 until menu.listView.adapter.count).map { menu.listView.adapter.getView(it, null, menu.listView) }

    private fun textOf(row: View) = row.findViewById<TextView>(android.R.id.text1).text.toString()

    private fun tap(label: String) {
        // Rows match by prefix and the first match wins, so a label needs only its start.
        rows(shownMenu()).first { textOf(it).startsWith(label) }.findViewById<View>(android.R.id.text1).performClick()
        idle()
    }

    /** The screens started since the last call. */
    private fun started(): List<Intent> = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()

    @Test
    fun reloadButtonShowsThePauseIconWhileThePageLoads() {
        val main = start()
        val home = home(main)
        val reload = buttonOf(main, BottomToolbarFunction.RELOAD)
        // Each entry pairs the loading flag with the icon the reload button shows at that moment.
        val seen = mutableListOf<Pair<Boolean, Any?>>()
        (home.pagerFragmentViewModel as PagerFragmentViewModelImpl).toolbarLoading.observeForever {
            seen.add(it to (reload.drawable as IconDescription).icon)
        }
        reload.performClick()
        // The wait ends once a true has been seen and the latest entry is false, meaning the load
        // began and ended.
        waitFor("the reload's end") { seen.lastOrNull()?.takeIf { seen.any { s -> s.first } && !it.first } }
        assertTrue(seen.toString(), seen.contains(true to PauseIcon.PAUS))
        assertEquals(false to RefreshIcon.REFRESH, seen.last())
    }

    @Test
    fun mediaOnlyButtonTogglesTheHomePageAndTrendLongPressSaysNoPluginIsInstalled() {
        // IMAGE_ONLY goes to slot 7 and TREND to slot 8.
        val main = start(BottomToolbarFunction.IMAGE_ONLY, BottomToolbarFunction.TREND)
        val home = home(main)
        // The rows before filtering, for comparison after the second tap.
        val all = MainScreen.shownTweets(home)
        buttonOf(main, BottomToolbarFunction.IMAGE_ONLY).performClick()
        idle()
        // only the rows with photos: dave's retweet of alice's sunset, the sunset, bob's and carol's retweets of dave's park photos
        assertEquals(listOf(1790000000000000109, 1790000000000000103, 1790000000000000024, 1790000000000000023), MainScreen.shownTweets(home))
        // A second tap turns the filter off and restores the rows.
        buttonOf(main, BottomToolbarFunction.IMAGE_ONLY).performClick()
        idle()
        assertEquals(all, MainScreen.shownTweets(home))

        // performLongClick returns true only when a long-click listener handled the press.
        assertTrue(buttonOf(main, BottomToolbarFunction.TREND).performLongClick())
        idle()
        assertEquals(main.getString(R.string.twicca_plugin_not_found), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun jumpButtonsAskForTheirTabOnceThenJumpToIt() {
        val jumps = listOf(BottomToolbarFunction.JUMP_TO_TAB1, BottomToolbarFunction.JUMP_TO_TAB2, BottomToolbarFunction.JUMP_TO_TAB3)
        val main = start(*jumps.toTypedArray())
        // The titles by tab index, used to map a picked menu row back to its tab.
        val titles = (0 until main.viewModel.tabCount).map { main.viewModel.paneInfo(it).getDefaultPageTitle(main) }
        // On its first press a jump button has no tab yet and shows a tab menu; button i picks row
        // i + 1, so each button gets a different row.
        val targets = jumps.mapIndexed { i, jump ->
            buttonOf(main, jump).performClick()
            idle()
            val title = textOf(rows(shownMenu())[i + 1])
            tap(title)
            assertEquals(titles.indexOf(title), main.viewModel.currentPage.value)
            titles.indexOf(title)
        }
        // The three buttons ended up with three different tabs.
        assertEquals(3, targets.toSet().size)
        jumps.forEachIndexed { i, jump ->
            main.viewModel.currentPage.value = if (targets[i] == 0) 1 else 0
            idle()
            // An unchanged count of showing dialogs after the press shows the button jumped
            // without asking again.
            val shown = ShadowDialog.getShownDialogs().count { it.isShowing }
            buttonOf(main, jump).performClick()
            idle()
            assertEquals(targets[i], main.viewModel.currentPage.value)
            assertEquals(shown, ShadowDialog.getShownDialogs().count { it.isShowing })
        }
    }

    @Test
    fun sharedPhotosAndTextOpenTheComposerWithThemAndASharedTweetLinkOpensTheTweet() {
        val photo = Uri.parse("content://media/external/images/1")
        val single = Robolectric.buildActivity(IntentAccepterForPhoto::class.java, Intent(Intent.ACTION_SEND).setType("image/*")
            .putExtra(Intent.EXTRA_STREAM, photo).putExtra(Intent.EXTRA_TEXT, "look")).setup().get()
        // The photo accepter starts the composer for a result.
        val compose = shadowOf(single).nextStartedActivityForResult.intent
        assertEquals("com.fennoria.compose.TweetComposeActivity", compose.component!!.className)
        // One photo comes in URI and several in URI_LIST.
        assertEquals(photo, compose.getParcelableExtra<Uri>("URI"))
        assertEquals("look", compose.getCharSequenceExtra("BODY").toString())
        // the composer's answer ends it
        shadowOf(single).receiveResult(compose, Activity.RESULT_OK, null)
        // The composer's result finishes the accepter.
        assertTrue(single.isFinishing)

        val photos = arrayListOf(photo, Uri.parse("content://media/external/images/2"))
        val multiple = Robolectric.buildActivity(IntentAccepterForPhoto::class.java, Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, photos)).setup().get()
        assertEquals(photos, shadowOf(multiple).nextStartedActivityForResult.intent.getParcelableArrayListExtra<Uri>("URI_LIST"))

        // shared text: the subject and the text into the composer; a tweet's link opens the tweet
        fun sharedText(text: String, subject: String? = null): Intent {
            val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
            subject?.let { share.putExtra(Intent.EXTRA_SUBJECT, it) }
            Robolectric.buildActivity(IntentAccepterForText::class.java, share).setup()
            return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        }
        // The subject comes first, then a space, then the text: "A page" plus the link.
        assertEquals("A page https://example.com/a", sharedText("https://example.com/a", "A page").getStringExtra("BODY"))
        assertEquals("1790000000000000104", sharedText("https://twitter.com/bob/status/1790000000000000104").getStringExtra("TARGET_DATA"))
    }

    @Test
    fun changingTheAccountRestartsThroughRestartActivityWhichStartsTheMainScreen() {
        // A second account is added before the screen starts, so the account list offers it.
        AccountRepositoryImpl(context).addNewAccount(AccountId(1002), ScreenName("bob"), InstanceName.twitter, "1002-bob-token", "bob-secret", "")
        val main = start()
        main.binding.bottomToolbarLayout.menuButton.performClick()
        tap(main.getString(R.string.menu_show_account_list))
        tap("@bob")
        tap(main.getString(R.string.change_account))
        // Picking the account and confirming makes it the main account.
        assertEquals(AccountId(1002), AccountProviderImpl(context).mainAccountId)
        // The restart screen is the last one started.
        val restart = started().last()
        assertEquals(RestartActivity::class.java.name, restart.component!!.className)

        val activity = Robolectric.buildActivity(RestartActivity::class.java, restart).setup().get()
        // single fails if RestartActivity starts anything besides the main screen.
        val started = started().single()
        assertEquals(FennoRia::class.java.name, started.component!!.className)
        // NEW_TASK lets the main screen start in a fresh task.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(activity.isFinishing)
        // ShadowProcess records that the activity killed its own process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun scrollButtonsAndTheirLongPressesScrollThePageAndReplyAndListsButtonsMoveToTheirTabs() {
        // The four functions go to slots 5 to 8.
        val main = start(BottomToolbarFunction.SCROLL_TO_TOP, BottomToolbarFunction.SCROLL_TO_BOTTOM, BottomToolbarFunction.REPLY, BottomToolbarFunction.LISTS)
        val list = home(main).mRecyclerViewPresenter.mRecyclerView
        // Each press is followed by a layout at 1080x400, so the layout manager's visible
        // positions reflect the scroll.
        fun pressed(function: BottomToolbarFunction, long: Boolean = false): LinearLayoutManager {
            buttonOf(main, function).apply { if (long) performLongClick() else performClick() }
            idle()
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 400)
            return list.layoutManager as LinearLayoutManager
        }
        // The last visible row is the adapter's last, index itemCount - 1.
        assertEquals(list.adapter!!.itemCount - 1, pressed(BottomToolbarFunction.SCROLL_TO_BOTTOM).findLastVisibleItemPosition())
        assertEquals(0, pressed(BottomToolbarFunction.SCROLL_TO_TOP).findFirstVisibleItemPosition())
        // the long presses: each the other way
        assertEquals(list.adapter!!.itemCount - 1, pressed(BottomToolbarFunction.SCROLL_TO_TOP, long = true).findLastVisibleItemPosition())
        // A long press on SCROLL_TO_BOTTOM brings the first row back into view.
        assertEquals(0, pressed(BottomToolbarFunction.SCROLL_TO_BOTTOM, long = true).findFirstVisibleItemPosition())

        fun tabAfter(function: BottomToolbarFunction): PaneType {
            buttonOf(main, function).performClick()
            idle()
            // The pane type of whatever tab is current after the press.
            return main.viewModel.deckValue[main.viewModel.currentPage.value!!].type
        }
        assertEquals(PaneType.TW_REPLY, tabAfter(BottomToolbarFunction.REPLY))
        assertEquals(PaneType.TW_LISTS, tabAfter(BottomToolbarFunction.LISTS))
    }

    @Test
    fun chooseTweetsOpensTheMultiSelectScreenWhichReturnsThePickedTweets() {
        val main = start()
        val home = home(main)
        val list = home.mRecyclerViewPresenter.mRecyclerView
        // Each try lays the list out again so the row can bind; the holder sits in the item's tag,
        // and its virtualRow is the view that takes clicks.
        fun rowView(list: RecyclerView, position: Int): View = waitFor("row $position") {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            list.findViewHolderForAdapterPosition(position)?.let { (it.itemView.tag as TimelineAdapterViewHolder).virtualRow }
        }
        // A long press on the first row opens the row menu.
        rowView(list, 0).performLongClick()
        tap(main.getString(R.string.menu_choose_tweets))
        // The select screen is started for a result by the main screen.
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(TweetSelectActivity::class.java.name, intent.component!!.className)

        val select = Robolectric.buildActivity(TweetSelectActivity::class.java, intent).setup().get()
        // Row 0 arrives already picked and row 1 is tapped below, so these two ids are expected
        // back.
        val picked = listOf(home.viewModel.mStatusList[0].id, home.viewModel.mStatusList[1].id)
        rowView(select.findViewById(R.id.list), 1).performClick()
        // The title ends with the count of picked rows, in brackets.
        assertTrue(select.supportActionBar!!.title.toString().endsWith("[2]"))
        // OK asks what to do with the picks, and reply is chosen next.
        select.findViewById<View>(R.id.ok_button).performClick()
        tap(main.getString(R.string.menu_reply))
        assertTrue(select.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(select).resultCode)
        assertEquals(picked, shadowOf(select).resultIntent.getLongArrayExtra("SELECTED_ID_LIST")!!.toList())
    }

    @Test
    fun eventLogFromTheMenuCopiesDeletesAndDeletesTheRowsPicked() {
        val store = EventLogDataStoreImpl(context, MyLogger(""))
        // The three events are added in this order; the log shows the last added first, so row 0
        // is the failed load.
        store.add(EventLog.create(AccountId(1001), EventLog.EventType.NewTweets, "[]", 3, "", 10))
        store.add(EventLog.create(AccountId(1001), EventLog.EventType.NewReply, "", 1, "", 10))
        store.add(EventLog.create(AccountId(1001), EventLog.EventType.NewTweetsFailed, "", 0, "", 10))
        val main = start()
        main.binding.bottomToolbarLayout.menuButton.performClick()
        tap(main.getString(R.string.menu_event))
        // The event log is an AppCompat dialog, not a platform one.
        val log = ShadowDialog.getShownDialogs().filterIsInstance<androidx.appcompat.app.AlertDialog>().last { it.isShowing }
        // Searches the view tree depth first and returns the first ListView found.
        fun listIn(view: View): ListView? = view as? ListView
            ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { listIn(g.getChildAt(it)) } }
        val list = listIn(log.window!!.decorView)!!
        assertEquals(3, list.adapter.count)

        // a tap copies the row
        list.performItemClick(list.adapter.getView(0, null, list), 0, list.adapter.getItemId(0))
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.startsWith(main.getString(R.string.event_log_message_new_tweets_failed)))

        // a long press deletes the row, once confirmed
        list.onItemLongClickListener.onItemLongClick(list, list.adapter.getView(0, null, list), 0, list.adapter.getItemId(0))
        // The long press shows a confirm dialog, and its positive button deletes the row.
        ShadowDialog.getShownDialogs().filterIsInstance<androidx.appcompat.app.AlertDialog>().last { it.isShowing }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(2, list.adapter.count)
        // loadAll also lists the last added first.
        assertEquals(listOf(EventLog.EventType.NewReply, EventLog.EventType.NewTweets), store.loadAll().map { it.type })

        // the delete button: the rows picked in the list
        log.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        // The neutral button shows a second dialog listing the rows to pick from.
        idle()
        val pick = ShadowDialog.getShownDialogs().filterIsInstance<androidx.appcompat.app.AlertDialog>().last { it.isShowing }
        // Row 1 is the NewTweets event.
        pick.listView.performItemClick(pick.listView.adapter.getView(1, null, pick.listView), 1, 1)
        pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Only the picked event is gone from the store and from the open list.
        assertEquals(listOf(EventLog.EventType.NewReply), store.loadAll().map { it.type })
        assertEquals(1, list.adapter.count)
        // Deleting through the pick dialog keeps the event log open.
        assertTrue(log.isShowing)
    }

    @Test
    fun debugModeShowsTheDebugGraphOfTheCachesAndConnections() {
        TkConfig.debugMode.value = true
        // The finally block turns debug mode off again even when start throws, so it is on only
        // while the screen starts.
        val graph = try { start() } finally { TkConfig.debugMode.value = false }.findViewById<View>(R.id.debug_graph)
        assertEquals(View.VISIBLE, graph.visibility)
        // The bitmap takes the size the graph was measured to.
        val canvas = Canvas(Bitmap.createBitmap(graph.measuredWidth, graph.measuredHeight, Bitmap.Config.ARGB_8888))
        graph.draw(canvas)
        // The shadow canvas records every text drawn on it.
        val texts = (0 until shadowOf(canvas).textHistoryCount).map { shadowOf(canvas).getDrawnTextEvent(it).text }
        assertTrue(texts.toString(), texts.containsAll(listOf("Status", "DM", "LinkCache")))
    }
}
