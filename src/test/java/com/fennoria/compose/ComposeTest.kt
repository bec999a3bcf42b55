/*
 * Drives the tweet and message composer activities against TwitterStubServer. MainScreen.prepare
 * runs before each test, and MainScreen.finish plus a reset of the preview setting run after.
 * Helpers reach a composer the way a user does, through the home tab's tweet menu or an
 * ActivityProvider intent. They tap views only once those are laid out on screen, and they answer
 * the gallery picker with files written to the cache folder. Because results appear later, waitFor
 * polls each expected state. Posted tweets and messages are then read back from the server through
 * Twitter4J.
 */
package com.fennoria.compose

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.FennoRia
import com.fennoria.MainScreen
import com.fennoria.R
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import java.io.File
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.TwitterStubServer

/** The tweet and message composers, against the stand-in Twitter server. */
@RunWith(RobolectricTestRunner::class)
class ComposeTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * One server per test instance, handed to the main screen by prepare before each test.
     */
    private val server = TwitterStubServer()
    private val alice = AccountId(1001)
    /**
     * A getter, so the Twitter instance for account 1001 is fetched at each use, after setup, and
     * not when the test class is built.
     */
    private val twitter get() = Twitter4JUtil.getTwitterInstance(alice)
    private val activityProvider get() = GlobalContext.get().get<ActivityProvider>()

    @Before
    fun setUp() {
        MainScreen.prepare(server)
    }

    @After
    fun tearDown() {
        MainScreen.finish()
        // Reset because the first test turns the preview on, and a true left over would show the
        // preview in later tests.
        TPConfig.showTweetConfirmDialog.value = false
    }

    /**
     * Delegates to MainScreen.waitFor, which returns once the lambda gives a non-null value. The
     * label names what was awaited.
     */
    private fun <T> waitFor(what: String, value: () -> T?): T = MainScreen.waitFor(what, value = value)

    private fun shownDialog(test: (AlertDialog) -> Boolean) = waitFor("the dialog") {
        // lastOrNull picks the newest showing AlertDialog that passes the test, so older dialogs
        // still open are passed over.
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing && test(it) }
    }

    /**
     * AppCompat's AlertDialog is a different class from android.app.AlertDialog. The safe cast
     * gives null until one is the latest dialog, so waitFor keeps polling.
     */
    private fun latestAppCompatDialog() = waitFor("the dialog") { ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog }

    /** The home tab's tweet menu on the tweet, its Reply item tapped: the Intent handed on. */
    private fun replyIntentFromTheTweetMenu(statusId: Long): Intent {
        val main = MainScreen.start().get()
        // The home timeline is found by pane type, since its tab index depends on the deck.
        val index = main.viewModel.deckValue.indexOfFirst { it.type == PaneType.TW_HOME_TIMELINE }
        main.binding.pager.currentItem = index
        // The fragment counts only once its view exists; takeIf gives null before that.
        val home = waitFor("the home page") { (main.mFragmentPagerAdapter?.getFragment(index) as? TimelineFragment)?.takeIf { it.view != null } }
        val position = waitFor("the row") {
            // indexOfFirst gives -1 while the tweet is not loaded, and takeIf turns that into null
            // to keep waiting.
            home.viewModel.mStatusList.indexOfFirst { (it as? StatusListData)?.status?.id == statusId }.takeIf { it >= 0 }
        }
        val list = home.requireView().findViewById<RecyclerView>(R.id.list)
        list.scrollToPosition(position)
        waitFor("the row's view") {
            // Each poll measures and lays the list out at 1080 × 1920. scrollToPosition alone
            // binds no view holder without a layout pass.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            list.findViewHolderForAdapterPosition(position)?.itemView
        }.findViewById<View>(R.id.virtual_row).performClick()
        // The tweet menu is told apart as the showing dialog with a list view.
        val menu = shownDialog { it.listView != null }
        // getView builds each row fresh from the adapter to read its label. The item is then
        // clicked through the list, so the list's item listener runs.
        val rows = (0 until menu.listView.adapter.count).map { menu.listView.adapter.getView(it, null, menu.listView) }
        // startsWith also accepts a label that carries more text after the reply word.
        val item = rows.indexOfFirst { it.findViewById<TextView>(android.R.id.text1).text.startsWith(context.getString(R.string.menu_reply)) }
        menu.listView.performItemClick(rows[item], item, 0)
        // The menu starts the composer for a result. The Intent is returned without being run, so
        // the test builds the activity from it.
        return waitFor("the composer") { shadowOf(main).nextStartedActivityForResult }.intent
    }

    /** The composer's attach button, and the gallery's result handed back with these images. */
    private fun attachFromTheGallery(compose: Activity, vararg names: String) {
        tap(compose, R.id.attach_button)
        val gallery = shadowOf(compose).nextStartedActivityForResult.intent
        assertEquals("com.fennoria.gallery.GalleryImagePickerActivity", gallery.component!!.className)
        // Each name becomes a three-byte file in the cache folder, handed back as file Uris in the
        // SELECTED_URI_LIST extra.
        val uris = names.map { Uri.fromFile(File(context.cacheDir, it).apply { writeBytes(byteArrayOf(1, 2, 3)) }).toString() }
        shadowOf(compose).receiveResult(gallery, Activity.RESULT_OK, Intent().putStringArrayListExtra("SELECTED_URI_LIST", ArrayList(uris)))
    }

    private fun body(activity: Activity) = activity.findViewById<EditText>(R.id.body_edit)

    /** Taps the view, once laid out on the screen where a user reaches it. */
    private fun tap(activity: Activity, id: Int) = onScreen(activity, id).performClick()

    private fun onScreen(activity: Activity, id: Int): View =
        waitFor("the view on screen") { activity.findViewById<View>(id).takeIf { it.getGlobalVisibleRect(Rect()) } }

    @Test
    fun aReplyFromTheTweetMenuGetsAnImageFromTheGalleryAndIsPostedFromThePreview() {
        val intent = replyIntentFromTheTweetMenu(1790000000000000104)
        // Turned on only after the menu has given the intent, so the send button opens the preview
        // dialog.
        TPConfig.showTweetConfirmDialog.value = true
        assertEquals(TweetComposeActivity::class.java.name, intent.component!!.className)
        val compose = Robolectric.buildActivity(TweetComposeActivity::class.java, intent).setup().get()
        // The reply intent prefills the body with the replied author's mention and a space.
        assertEquals("@dave ", body(compose).text.toString())
        body(compose).append("see you")
        attachFromTheGallery(compose, "photo.png")
        tap(compose, R.id.send_button)

        // the preview: the replied tweet and the draft
        val preview = shownDialog { it.findViewById<View>(R.id.list) is RecyclerView && it.listView == null }
        assertEquals(2, waitFor("the rows") { preview.findViewById<RecyclerView>(R.id.list).adapter?.itemCount })
        preview.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // takeIf gives null until the activity is finishing, so waitFor returns once the post has
        // ended the composer.
        waitFor("the post") { compose.isFinishing.takeIf { it } }

        assertEquals(Activity.RESULT_OK, shadowOf(compose).resultCode)
        val posted = twitter.getUserTimeline("alice").first()
        // substringBefore cuts the text at the first space followed by http, so any link after the
        // words is ignored.
        assertEquals("@dave see you", posted.text.substringBefore(" http"))
        assertEquals(1790000000000000104, posted.inReplyToStatusId)
        assertEquals(1, posted.mediaEntities.size)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the labels' true widths
    fun twoImagesAreUploadedToTheServerAndPostedWithTheTweet() {
        val compose = Robolectric.buildActivity(TweetComposeActivity::class.java, activityProvider.createTweetComposeActivityIntent(context, alice)).setup().get()
        body(compose).setText("two photos")
        // Native graphics give the labels real widths for the on-screen check. 270 is 280 less the
        // ten characters of the body.
        assertEquals("270", (onScreen(compose, R.id.remain_text) as TextView).text.toString())
        attachFromTheGallery(compose, "one.png", "two.png")
        tap(compose, R.id.send_button)
        waitFor("the post") { compose.isFinishing.takeIf { it } }

        val posted = twitter.getUserTimeline("alice").first()
        assertEquals("two photos", posted.text.substringBefore(" http"))
        assertEquals(2, posted.mediaEntities.size)
    }

    @Test
    fun anEmptyTweetIsNotPosted() {
        // The newest tweet's id before the attempt, used afterwards to show that nothing new was
        // posted.
        val before = twitter.getUserTimeline("alice").first().id
        val compose = Robolectric.buildActivity(TweetComposeActivity::class.java, activityProvider.createTweetComposeActivityIntent(context, alice)).setup().get()

        tap(compose, R.id.send_button)
        // Idling runs the work the tap queued, so the toast exists when it is read.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(context.getString(R.string.write_view_input_body), ShadowToast.getTextOfLatestToast())
        assertFalse(compose.isFinishing)
        assertEquals(before, twitter.getUserTimeline("alice").first().id)
    }

    @Test
    fun aTweetLeftUnsentIsKeptAsADraftAndComesBackInTheNextComposer() {
        val intent = activityProvider.createTweetComposeActivityIntent(context, alice)
        val first = Robolectric.buildActivity(TweetComposeActivity::class.java, intent).setup().get()
        body(first).setText("for later")
        // Back with text in the body brings up a confirmation. Its positive button is expected to
        // keep the draft and finish.
        first.onBackPressedDispatcher.onBackPressed()
        latestAppCompatDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(first.isFinishing)

        val second = Robolectric.buildActivity(TweetComposeActivity::class.java, intent).setup().get()
        // The second composer's draft list is opened, and its first item is clicked by position
        // with no view.
        tap(second, R.id.draft_button)
        latestAppCompatDialog().listView.performItemClick(null, 0, 0)

        assertEquals("for later", body(second).text.toString())
    }

    @Test
    fun aMessageKeptAsADraftComesBackAndIsSentToTheRecipient() {
        val intent = activityProvider.createMessageComposeActivityIntent(context, alice, ScreenName("bob"), 1002, -1)
        val first = Robolectric.buildActivity(MessageComposeActivity::class.java, intent).setup().get()
        // The title names the recipient with an at sign in front.
        assertEquals("@bob", first.title)
        body(first).setText("lunch at noon?")
        first.onBackPressedDispatcher.onBackPressed()
        latestAppCompatDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        val second = Robolectric.buildActivity(MessageComposeActivity::class.java, intent).setup().get()
        tap(second, R.id.draft_button)
        latestAppCompatDialog().listView.performItemClick(null, 0, 0)
        assertEquals("lunch at noon?", body(second).text.toString())
        tap(second, R.id.send_button)
        waitFor("the message") { second.isFinishing.takeIf { it } }

        // Reads up to 50 messages and takes the first, expected to be the one just sent.
        val sent = twitter.getDirectMessages(50).first()
        assertEquals("lunch at noon?", sent.text)
        assertEquals(1002, sent.recipientId)
    }
}
