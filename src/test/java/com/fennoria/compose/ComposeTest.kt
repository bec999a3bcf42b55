package com.fennoria.compose

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.database.sqlite.SQLiteOpenHelper
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.fennoria.R
import com.fennoria.auth_impl.AccountProviderImpl
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.db_impl.MyDatabaseUtil
import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.Twitter4JUtil
import java.nio.file.Path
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

/** Issue 15: the tweet and message composers, against the stand-in Twitter server. */
@RunWith(RobolectricTestRunner::class)
class ComposeTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = TwitterStubServer()
    private val properties = listOf("twitter4j.restBaseURL", "twitter4j.v2.restBaseURL")
    private val alice = AccountId(1001)
    private val twitter get() = Twitter4JUtil.getTwitterInstance(alice)
    private val activityProvider get() = GlobalContext.get().get<ActivityProvider>()

    @Before
    fun setUp() {
        val helper = MyDatabaseUtil::class.java.getDeclaredField("helper").apply { isAccessible = true }
        (helper.get(MyDatabaseUtil) as? SQLiteOpenHelper)?.close()
        helper.set(MyDatabaseUtil, null)
        server.start(0, Path.of("stubs/seed.json"))
        System.setProperty(properties[0], server.baseUrl + "/1.1/")
        System.setProperty(properties[1], server.baseUrl + "/2/")
        AccountRepositoryImpl(context).addNewAccount(alice, ScreenName("alice"), InstanceName.twitter, "1001-alice-token", "alice-secret", "")
        AccountProviderImpl(context).saveCurrentAccountToSharedPreferences(
            alice, ScreenNameWIN(ScreenName("alice"), InstanceName.twitter), "1001-alice-token", "alice-secret", ""
        )
    }

    @After
    fun tearDown() {
        TPConfig.showTweetConfirmDialog.value = false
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

    private fun shownDialog(test: (AlertDialog) -> Boolean) = waitFor("the dialog") {
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing && test(it) }
    }

    private fun latestAppCompatDialog() = waitFor("the dialog") { ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog }

    /** The home tab's tweet menu on the tweet, its Reply item tapped: the Intent handed on. */
    private fun body(activity: Activity) = activity.findViewById<EditText>(R.id.body_edit)

    private fun tap(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    @Test
    fun anEmptyTweetIsNotPosted() {
        val before = twitter.getUserTimeline("alice").first().id
        val compose = Robolectric.buildActivity(TweetComposeActivity::class.java, activityProvider.createTweetComposeActivityIntent(context, alice)).setup().get()

        tap(compose, R.id.send_button)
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
        first.onBackPressedDispatcher.onBackPressed()
        latestAppCompatDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(first.isFinishing)

        val second = Robolectric.buildActivity(TweetComposeActivity::class.java, intent).setup().get()
        tap(second, R.id.draft_button)
        latestAppCompatDialog().listView.performItemClick(null, 0, 0)

        assertEquals("for later", body(second).text.toString())
    }

    @Test
    fun aMessageKeptAsADraftComesBackAndIsSentToTheRecipient() {
        val intent = activityProvider.createMessageComposeActivityIntent(context, alice, ScreenName("bob"), 1002, -1)
        val first = Robolectric.buildActivity(MessageComposeActivity::class.java, intent).setup().get()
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

        val sent = twitter.getDirectMessages(50).first()
        assertEquals("lunch at noon?", sent.text)
        assertEquals(1002, sent.recipientId)
    }
}
