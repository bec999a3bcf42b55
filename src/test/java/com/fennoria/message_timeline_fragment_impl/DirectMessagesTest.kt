/*
 * Exercises the DM thread list, a single thread, the message composer and the message menu,
 * through real FennoRia activities driven by Robolectric controllers. page switches the pager and
 * polls until a fragment of that type shows rows of the expected kind and no load is running.
 * tapRow lays the list out and clicks a row, and item and tapItem pick entries of the menu that
 * opens. openBobsThread chains these: it opens the list, taps bob's row, starts a second FennoRia
 * with the intent that row launched, and stores both controllers. sendFromTheThread and the back
 * test depend on those stored controllers.
 */
package com.fennoria.message_timeline_fragment_impl

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.FennoRia
import com.fennoria.MainScreen
import com.fennoria.common.Pref
import com.fennoria.common.util.PrefUtil
import com.fennoria.db_api.listdata.DMEventListData
import com.fennoria.db_api.listdata.DMEventThreadData
import com.fennoria.db_api.listdata.DMEventThreadListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.PaneType
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import jp.quasatro.util.TkConfig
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.TwitterStubServer

/** The DM pages of the main screen against the stand-in Twitter server (seed: bob and alice wrote 8001-8003). */
@RunWith(RobolectricTestRunner::class)
class DirectMessagesTest {
    /**
     * Used for the string resources that the assertions compare against.
     */
    private val context = RuntimeEnvironment.getApplication()
    private val server = TwitterStubServer()
    /**
     * A getter, so every use asks Twitter4JUtil afresh for the current account's instance.
     */
    private val twitter get() = Twitter4JUtil.getTwitterInstance()

    @Before
    fun setUp() {
        // Prepared once per test; each test then makes its own starts.
        MainScreen.prepare(server)
    }

    @After
    fun tearDown() = MainScreen.finish()

    /**
     * Uses MainScreen's default wait time.
     */
    private fun <T> waitFor(what: String, value: () -> T?): T = MainScreen.waitFor(what, value = value)

    /**
     * A null intent starts the main screen normally; the thread test passes the intent that the
     * list row launched.
     */
    private fun startMain(intent: Intent? = null): FennoRia = MainScreen.start(intent).get()

    /** The tab of the type made current, once it shows rows of the row type and no load runs. */
    private fun page(main: FennoRia, type: PaneType, rowType: ListData.Type): TimelineFragment {
        // No smooth scroll, so the page becomes current at once. indexOfFirst gives -1 if the deck
        // has no tab of that type.
        main.binding.pager.setCurrentItem(main.viewModel.deckValue.indexOfFirst { it.type == type }, false)
        // Searches all attached TimelineFragments by pane type, because the thread screen and the
        // list screen each host their own.
        return waitFor("the $type rows") {
            main.supportFragmentManager.fragments.filterIsInstance<TimelineFragment>().firstOrNull {
                it.paneType == type && it.view != null && !it.pagerFragmentViewModel.isCurrentJobRunning() &&
                    it.viewModel.mStatusList.any { row -> row.type == rowType }
            }
        }
    }

    /** The thread list rows: the other person's id and the message count. */
    private fun threads(f: TimelineFragment) = f.viewModel.mStatusList.filterIsInstance<DMEventThreadListData>().map { it.dmUserId to it.count }

    /**
     * Message ids in list order, from thread rows and event rows alike. Rows of any other kind are
     * skipped.
     */
    private fun messages(f: TimelineFragment) = f.viewModel.mStatusList.mapNotNull { (it as? DMEventThreadData)?.dm?.id ?: (it as? DMEventListData)?.dmEvent?.id }

    /**
     * Scrolls to the row, then forces a layout on each poll until the holder for that position
     * exists. The click goes to the row's virtual_row view.
     */
    private fun tapRow(f: TimelineFragment, position: Int) {
        val list = f.requireView().findViewById<RecyclerView>(R.id.list)
        list.scrollToPosition(position)
        waitFor("row $position") {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            list.findViewHolderForAdapterPosition(position)?.itemView
        }.findViewById<View>(R.id.virtual_row).performClick()
    }

    /** The row of the shown menu whose text starts so. */
    private fun item(text: String): View = waitFor("the item $text") {
        // Only the most recently shown list dialog is searched, so an earlier menu still open
        // underneath is ignored.
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing && it.listView != null }?.let { d ->
            (0 until d.listView.adapter.count).map { d.listView.adapter.getView(it, null, d.listView) }
                .firstOrNull { it.findViewById<TextView>(android.R.id.text1)?.text?.startsWith(text) == true }
        }
    }

    /**
     * Clicks the item's text view, then drains the main looper so the action it posts has run.
     */
    private fun tapItem(text: String) {
        item(text).findViewById<View>(android.R.id.text1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The thread list after its first load; then bob's thread opened as the row tap opens it. */
    private fun openBobsThread(): TimelineFragment {
        // The controllers and the intent are kept in fields so later steps can pause, resume or
        // finish either screen. Reading them before this runs throws
        // UninitializedPropertyAccessException.
        listScreen = MainScreen.start()
        threadList = page(listScreen.get(), PaneType.TW_DM_EVENT_THREAD_LIST, ListData.Type.DM_EVENT_THREAD_LIST)
        // The row index is looked up by bob's id, 1002, rather than by position.
        tapRow(threadList, threadList.viewModel.mStatusList.indexOfFirst { (it as? DMEventThreadListData)?.dmUserId == 1002L })
        // The row starts the thread screen for a result. Its intent is taken from the list
        // activity's shadow.
        threadIntent = waitFor("the thread screen") { shadowOf(listScreen.get()).nextStartedActivityForResult }.intent
        // A second FennoRia is started with that intent, as the system would do.
        threadScreen = MainScreen.start(threadIntent)
        return page(threadScreen.get(), PaneType.TW_DM_EVENT_THREAD, ListData.Type.DM_EVENT_THREAD_DATA)
    }

    private lateinit var listScreen: ActivityController<FennoRia>
    private lateinit var threadList: TimelineFragment
    private lateinit var threadIntent: Intent
    private lateinit var threadScreen: ActivityController<FennoRia>

    /** The open thread's new button, the text written and sent in the composer, and the thread in front again with the composer's answer. */
    private fun sendFromTheThread(thread: TimelineFragment, text: String) {
        // The new button starts the composer for a result from the thread's own activity.
        thread.onClickBottomToolbarButton(BottomToolbarFunction.NEWTWEET)
        val compose = shadowOf(thread.requireActivity()).nextStartedActivityForResult.intent
        // The composer class is loaded by name from the intent's component and built through its
        // full lifecycle.
        @Suppress("UNCHECKED_CAST")
        val composer = Robolectric.buildActivity(Class.forName(compose.component!!.className) as Class<Activity>, compose).setup().get()
        // The thread screen is paused while the composer is in front, and resumed only after the
        // result has been delivered.
        threadScreen.pause()
        composer.findViewById<EditText>(R.id.body_edit).setText(text)
        composer.findViewById<View>(R.id.send_button).performClick()
        // The composer finishes once the send succeeds, so isFinishing shows that the message went
        // out.
        waitFor("the message sent") { composer.isFinishing.takeIf { it } }
        // Hands the composer's result code and data to the thread activity, as if the composer had
        // returned.
        shadowOf(thread.requireActivity()).receiveResult(compose, shadowOf(composer).resultCode, shadowOf(composer).resultIntent)
        threadScreen.resume()
    }

    @Test
    fun theThreadListGroupsTheMessagesNewestThreadFirstAndShowsThemFromTheStoreOnTheNextStart() {
        // A message to 1003 sent now is newer than the ones in the seed, so carol's thread comes
        // first.
        twitter.sendDirectMessage(1003, "hello carol")

        val first = page(startMain(), PaneType.TW_DM_EVENT_THREAD_LIST, ListData.Type.DM_EVENT_THREAD_LIST)
        // Worked case: carol's thread has the 1 new message and bob's has 8001 to 8003, giving
        // (1003, 1) and then (1002, 3).
        assertEquals(listOf(1003L to 1, 1002L to 3), threads(first))

        // its new button asks whom to write to (the message composer's sending: the next test)
        first.onClickBottomToolbarButton(BottomToolbarFunction.NEWTWEET)
        // The dialog that asks for a recipient is the last showing AlertDialog. Its custom view
        // holds the edit field.
        val ask = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last { it.isShowing }
        (ask.findViewById<FrameLayout>(android.R.id.custom).getChildAt(0) as EditText).setText("erin")
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val compose = waitFor("the composer") { shadowOf(first.requireActivity()).nextStartedActivityForResult }.intent
        assertEquals("com.fennoria.compose.MessageComposeActivity", compose.component!!.className)
        // The screen name "erin" is resolved to id 1005 before the composer starts.
        assertEquals(1005L, compose.getLongExtra("RECIPIENT_ID", -1))

        // With the server stopped, the second start can only get the threads from the local store,
        // and they must be equal to the first list.
        server.stop()
        assertEquals(threads(first), threads(page(startMain(), PaneType.TW_DM_EVENT_THREAD_LIST, ListData.Type.DM_EVENT_THREAD_LIST)))
    }

    @Test
    fun aThreadShowsItsMessagesAndItsNewButtonWritesToTheThreadsUser() {
        val thread = openBobsThread()
        // Inside a thread, messages are ordered oldest first.
        assertEquals(listOf(8001L, 8002L, 8003L), messages(thread))

        thread.onClickBottomToolbarButton(BottomToolbarFunction.NEWTWEET)
        val compose = shadowOf(thread.requireActivity()).nextStartedActivityForResult.intent
        assertEquals("com.fennoria.compose.MessageComposeActivity", compose.component!!.className)
        assertEquals(1002L, compose.getLongExtra("RECIPIENT_ID", -1))
        assertEquals("bob", compose.getStringExtra("RECIPIENT_SCREEN_NAME"))
        // A new message from the thread's button is not a reply.
        assertFalse(compose.hasExtra("REPLY_TO_MESSAGE_ID"))

        // the composer so started: an empty message is not sent, a written one goes to bob
        @Suppress("UNCHECKED_CAST")
        val composer = Robolectric.buildActivity(Class.forName(compose.component!!.className) as Class<Activity>, compose).setup().get()
        // An empty body shows the input-body toast and sends nothing, so the newest message on the
        // server is still 8003.
        composer.findViewById<View>(R.id.send_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(context.getString(R.string.write_view_input_body), ShadowToast.getTextOfLatestToast())
        assertEquals(8003L, twitter.getDirectMessages(50).first().id)
        composer.findViewById<EditText>(R.id.body_edit).setText("on my way")
        composer.findViewById<View>(R.id.send_button).performClick()
        waitFor("the message sent") { composer.isFinishing.takeIf { it } }
        // The newest message on the server now has the text that was written, and its recipient is
        // bob.
        assertEquals("on my way" to 1002L, twitter.getDirectMessages(50).first().let { it.text to it.recipientId })
    }

    @Test
    fun aMessageSentFromTheOpenThreadShowsInIt() {
        val thread = openBobsThread()
        sendFromTheThread(thread, "see you there")
        val sent = twitter.getDirectMessages(50).first().id
        // Polls until the id the server assigned to the sent message appears among the thread's
        // rows.
        waitFor("the sent message's row") { (sent in messages(thread)).takeIf { it } }
    }

    @Test
    fun backOnTheThreadListTheThreadsRowShowsTheMessageSentInIt() {
        val thread = openBobsThread()
        // The list screen goes behind the thread screen before the send, as it would on a device.
        listScreen.pause()
        sendFromTheThread(thread, "See you at the pier at six")
        waitFor("the sent message's row") { (twitter.getDirectMessages(50).first().id in messages(thread)).takeIf { it } }

        // back: the thread screen ends, and the list in front again gets its answer
        threadScreen.pause().stop().destroy()
        // The list gets RESULT_CANCELED with no data for the thread intent, which is what closing
        // the thread returns.
        shadowOf(listScreen.get()).receiveResult(threadIntent, Activity.RESULT_CANCELED, null)
        listScreen.resume()
        // bob's row must count 4 (3 from the seed plus the one sent) and must show the sent text
        // as its latest message.
        waitFor("bob's row with the sent message") {
            threadList.viewModel.mStatusList.filterIsInstance<DMEventThreadListData>().firstOrNull { it.dmUserId == 1002L }
                ?.takeIf { it.count == 4 && it.dm?.text == "See you at the pier at six" }
        }
    }

    @Test
    fun theMessageMenuRepliesSharesCopiesAndOpensTheUserAndItsMenu() {
        val thread = openBobsThread()
        val activity = shadowOf(thread.requireActivity())
        // Each item closes the menu, so every check taps message 8003 again.
        fun tapMessage() = tapRow(thread, messages(thread).indexOf(8003L))

        tapMessage()
        tapItem(context.getString(R.string.menu_reply))
        // A reply carries the id of the message it answers.
        assertEquals(8003L, activity.nextStartedActivityForResult.intent.getLongExtra("REPLY_TO_MESSAGE_ID", -1))

        tapMessage()
        tapItem(context.getString(R.string.menu_share_message))
        // The shared text starts with the sender, their name and the message. substringBefore
        // drops the link that follows it.
        assertEquals("bob(Bob Builder)\nGreat, I saved you a seat #dinner", activity.nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT).substringBefore(" http"))

        tapMessage()
        tapItem(context.getString(R.string.menu_copy))
        // Copy opens TextSelectorActivity rather than writing to the clipboard directly.
        assertEquals("com.fennoria.main.ui.TextSelectorActivity", activity.nextStartedActivity.component!!.className)

        tapMessage()
        tapItem("@bob")
        // The user row opens bob's page, and the target is passed by screen name.
        assertEquals("bob", activity.nextStartedActivityForResult.intent.getStringExtra("TARGET_DATA"))

        // the user's own menu (the icon at the right of the user row): send message
        tapMessage()
        // icon1 is the icon at the right of the user row, which opens that user's own menu.
        item("@bob").findViewById<View>(android.R.id.icon1).performClick()
        tapItem(context.getString(R.string.menu_user_send_message))
        val compose = activity.nextStartedActivity
        assertEquals("com.fennoria.compose.MessageComposeActivity", compose.component!!.className)
        // The message composer is addressed by id to bob, 1002.
        assertEquals(1002L, compose.getLongExtra("RECIPIENT_ID", -1))
    }

    @Test
    fun deletingAMessageRemovesItFromTheServerAndTheThread() {
        val thread = openBobsThread()
        tapRow(thread, messages(thread).indexOf(8002L))
        // Deleting asks for confirmation, and the positive button of the latest dialog confirms
        // it.
        tapItem(context.getString(R.string.menu_delete_message))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        waitFor("the row removed") { (8002L !in messages(thread)).takeIf { it } }
        // The server list is newest first, so 8003 and then 8001 remain.
        assertEquals(listOf(8003L, 8001L), twitter.getDirectMessages(50).map { it.id })
    }

    @Test
    fun aFailedLoadOfOlderMessagesLeavesTheDMPagerRowReadyAgain() {
        // the DM events tab (debug builds), two messages a page: a pager row below them
        TkConfig.debugMode.value = true
        // A tweet get limit of "2" makes the first page hold 8003 and 8002, with a pager row below
        // them.
        PrefUtil.sharedPreferences.edit().putString(Pref.KEY_TWEET_GET_LIMIT, "2").commit()
        val events = page(startMain(), PaneType.TW_DM_EVENT, ListData.Type.DM_PAGER)
        assertEquals(listOf(8003L, 8002L), messages(events))

        // Stopping the server before the tap makes the older-messages load fail.
        server.stop()
        val pager = events.viewModel.mStatusList.indexOfFirst { it.type == ListData.Type.DM_PAGER }
        tapRow(events, pager)
        // Right after the tap, the pager row is marked as loading.
        assertTrue(events.viewModel.mStatusList[pager].pagerLoading)
        waitFor("the failed load") { events.takeIf { !it.pagerFragmentViewModel.isCurrentJobRunning() } }
        // After the failed job ends, the mark is cleared, so the row can be tapped again.
        assertFalse(events.viewModel.mStatusList[pager].pagerLoading)
    }
}
