/*
 * Robolectric tests run the periodic notification worker against a local Twitter-API server, with
 * the database helper reset before each test. A test logs in account 1001, may turn on the
 * interval-notification preference and save a deck, then starts the main screen, which enqueues or
 * cancels the unique work "notification_worker". The worker is then run by hand, and the test
 * checks the posted notifications, the event_log rows and the WorkManager state. Between two
 * worker passes, a second Twitter client posts a mention, so the second pass has something new to
 * report.
 */
package com.fennoria.periodic_job_impl

import android.app.NotificationManager
import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import android.os.Looper
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleRegistry
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.fennoria.FennoRia
import com.fennoria.MainScreen
import com.fennoria.ads.AdDelegate
import com.fennoria.auth_impl.AccountProviderImpl
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.common.Pref
import com.fennoria.common.util.CoroutineTarget
import com.fennoria.common.util.PrefUtil
import com.fennoria.db_impl.MyDatabaseUtil
import com.fennoria.core.DeckFactory
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.EventLog
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.shared_core.util.adutil.AdUtil
import java.nio.file.Path
import java.time.Duration
import java.util.UUID
import java.util.concurrent.Executor
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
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
import stubserver.TwitterStubServer
import twitter4j.TwitterFactory
import twitter4j.conf.ConfigurationBuilder

/**
 * The interval notification job, booked at the start, fetches the auto-update and
 * reply tabs, logs and notifies what is new; and the ad area with ads on and off.
 */
@RunWith(RobolectricTestRunner::class)
class IntervalNotificationTest {
    /**
     * The Robolectric application for this test; the database, preferences, WorkManager and
     * NotificationManager are all reached through it.
     */
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * JUnit 4 makes a new test-class instance for each test method, so each test gets its own
     * server object, which is started in setUp and stopped in tearDown.
     */
    private val server = TwitterStubServer()
    /**
     * A getter, not a stored list: each use asks the shadow of the system NotificationManager
     * again, so it sees what has been posted up to that moment.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun setUp() {
        // Reaches the private helper field by reflection. Any open helper is closed and the field
        // is cleared, so no database connection from an earlier test carries into this one.
        val helper = MyDatabaseUtil::class.java.getDeclaredField("helper").apply { isAccessible = true }
        (helper.get(MyDatabaseUtil) as? SQLiteOpenHelper)?.close()
        helper.set(MyDatabaseUtil, null)
        // Must run before the property below, because server.baseUrl holds the port that the
        // server picked when it started.
        server.start(0, Path.of("stubs/seed.json"))
        // twitter4j reads this system property as its REST base URL, so clients built from the
        // default configuration call the local server.
        System.setProperty("twitter4j.restBaseURL", server.baseUrl + "/1.1/")
    }

    @After
    fun tearDown() {
        // Finishes the main screen before the server stops. The property is cleared so the URL
        // does not leak into later test classes in the same JVM.
        MainScreen.finish()
        System.clearProperty("twitter4j.restBaseURL")
        server.stop()
    }

    /**
     * Registers account 1001 in the account repository and also saves it as the current account in
     * shared preferences. The screens and the worker use the account only after both steps.
     */
    private fun login() {
        val alice = AccountId(1001)
        AccountRepositoryImpl(context).addNewAccount(alice, ScreenName("alice"), InstanceName.twitter, "1001-alice-token", "alice-secret", "")
        AccountProviderImpl(context).saveCurrentAccountToSharedPreferences(
            alice, ScreenNameWIN(ScreenName("alice"), InstanceName.twitter), "1001-alice-token", "alice-secret", ""
        )
    }

    /** Runs the job as WorkManager would, off the main thread, while the main looper runs. */
    private fun runWorker(): ListenableWorker.Result {
        // A direct executor: every task runs at once on the thread that submits it.
        val executor = Executor { it.run() }
        // Builds WorkerParameters by hand: a random work id, empty input data, no tags and run
        // attempt 0. The progress and foreground updaters only hand back a new, unset future.
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, executor,
            WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
            ProgressUpdater { _, _, _ -> SettableFuture.create() }, ForegroundUpdater { _, _, _ -> SettableFuture.create() }
        )
        // doWork runs on the IO dispatcher rather than the test thread. That leaves the test
        // thread free to pump the main looper, so anything the job posts to the main thread can
        // still run.
        val job = GlobalScope.async(Dispatchers.IO) { IntervalNotificationWorker(context, params).doWork() }
        // A 20-second wall-clock deadline. Each turn advances the paused main looper by 10 ms and
        // then sleeps 10 ms. The assert fails the test with "worker timed out" once the deadline
        // passes.
        val end = System.currentTimeMillis() + 20_000
        while (!job.isCompleted) {
            assertTrue("worker timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        // getCompleted returns the worker's Result, or rethrows the exception if doWork threw.
        return job.getCompleted()
    }

    /**
     * Reads every event_log row and collects its type column as a string. generateSequence stops
     * at the first null, which is the end of the cursor, but also a null type value. A null from
     * the database helper gives an empty list.
     */
    private fun eventLogTypes(): List<String> = MyDatabaseUtil.executeWithReadableDatabase(context, MyLogger("")) { db ->
        db.rawQuery("SELECT * FROM event_log", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndexOrThrow("type")) else null }.toList()
        }
    } ?: emptyList()

    /**
     * Blocks on the future for every WorkInfo under the unique name the main screen books.
     */
    private fun pendingWork(): List<WorkInfo> = WorkManager.getInstance(context).getWorkInfosForUniqueWork("notification_worker").get()

    @Test
    fun theStartBooksTheJobWhichNotifiesNewTweetsAndRepliesThenBooksItsNextRun() {
        login()
        // commit() writes synchronously, so MainScreen.start below reads the flag as true.
        PrefUtil.sharedPreferences.edit().putBoolean(Pref.KEY_USE_INTERVAL_NOTIFICATION, true).commit()
        // the tabs as tab edit saves them: home is auto-updated, the reply tab has its own update
        val aliceWIN = AccountIdWIN(AccountId(1001), InstanceName.twitter)
        // Saves the default Twitter home deck for account 1001, so the tabs the job walks through
        // are the ones that deck defines.
        DeckFactory(MyLogger("")).getDefaultHome(ServiceType.Twitter).save(aliceWIN)
        MainScreen.start()
        // Exactly one booking, still waiting to run, after the first start.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), pendingWork().map { it.state })

        runWorker() // the first pass fills the tabs' page store
        // Only notifications from the second pass are kept. The first pass has already stored the
        // tabs' current pages, so only the post below counts as new.
        notifications.clear()
        // A separate client using the second account's token and the local REST URL. Its post is a
        // mention that should show up in account 1001's replies.
        val bob = TwitterFactory(
            ConfigurationBuilder().setRestBaseURL(server.baseUrl + "/1.1/").setOAuthConsumerKey("key").setOAuthConsumerSecret("secret")
                .setOAuthAccessToken("1002-bob-token").setOAuthAccessTokenSecret("bob-secret").build()
        ).instance
        bob.updateStatus("@alice lunch at noon?")

        assertEquals(ListenableWorker.Result.success(), runWorker())
        val texts = notifications.map { "${it.extras.getCharSequence("android.title")}: ${it.extras.getCharSequence("android.text")}" }
        // For a notification titled "T (1)" with text "x", the string is "T (1): x" and the part
        // before the colon ends in "(1)": a title that counts one new item.
        assertTrue(texts.toString(), texts.any { it.substringBefore(":").endsWith("(1)") })
        assertTrue(texts.toString(), texts.contains("@bob: @alice lunch at noon?"))
        // The event_log type column holds each EventType's rawValue as text, so the expected types
        // are turned into strings the same way.
        val types = listOf(EventLog.EventType.NewTweets, EventLog.EventType.NewReply).map { it.rawValue.toString() }
        assertTrue(eventLogTypes().toString(), eventLogTypes().containsAll(types))
        // After the pass, the unique work is still ENQUEUED, which is its next run.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), pendingWork().map { it.state })

        // turned off: the next start cancels it
        PrefUtil.sharedPreferences.edit().putBoolean(Pref.KEY_USE_INTERVAL_NOTIFICATION, false).commit()
        MainScreen.start()
        // Lets whatever the second start posted to the main looper run before the WorkManager
        // state is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(WorkInfo.State.CANCELLED), pendingWork().map { it.state })
    }

    @Test
    fun onANewUsersDefaultDeckTheJobNotifiesANewMentionAndNoTabFails() {
        login() // no deck saved: the main screen shows the default one
        // Fills the page store from the default deck before anything new is posted.
        runWorker()
        notifications.clear()
        TwitterFactory(
            ConfigurationBuilder().setRestBaseURL(server.baseUrl + "/1.1/").setOAuthConsumerKey("key").setOAuthConsumerSecret("secret")
                .setOAuthAccessToken("1002-bob-token").setOAuthAccessTokenSecret("bob-secret").build()
        ).instance.updateStatus("@alice are you there?")

        assertEquals(ListenableWorker.Result.success(), runWorker())
        val texts = notifications.map { "${it.extras.getCharSequence("android.title")}: ${it.extras.getCharSequence("android.text")}" }
        assertTrue(texts.toString(), texts.contains("@bob: @alice are you there?"))
        // the query-less Search tab is not updated: no failed row in the event log
        assertFalse(eventLogTypes().toString(), eventLogTypes().contains(EventLog.EventType.NewTweetsFailed.rawValue.toString()))
    }

    @Test
    fun withNoAccountTheJobNotifiesNothing() {
        // With no account logged in, the worker still reports success and posts no notification at
        // all.
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals(0, notifications.size)
    }

    @Test
    fun theAdAreaStaysHiddenInThisEditionAndEachAdNetworkRunsWhenAdsAreOn() {
        login()
        // get() returns the started FennoRia activity, whose binding holds the ad area.
        val main = MainScreen.start().get()
        assertEquals(View.GONE, main.binding.adArea.visibility)

        TkConfig.debugMode.value = true // the ad type picked in the debug settings, and errors shown in the area
        // The finally block resets the global debug flag even if an assertion fails, so later
        // tests don't run in debug mode.
        try {
            for (type in AdUtil.AdType.values()) {
                // Chooses which ad network this round uses, through the debug ad-config
                // preference.
                PrefUtil.sharedPreferences.edit().putString(AdUtil.PREFERENCES_KEY_DEBUG_AD_CONFIG, type.debugPrefValue).commit()
                // A new 100×100 area for each type, so a child left by an earlier round can't
                // satisfy this round's assertions.
                val area = RelativeLayout(main).apply { layoutParams = RelativeLayout.LayoutParams(100, 100) }
                AdDelegate(MyLogger("")).apply {
                    createAdView(main, LifecycleRegistry(main), true, area, CoroutineTarget(main, main.coroutineContext))
                    // Runs what createAdView posted to the main looper before onStart is called.
                    shadowOf(Looper.getMainLooper()).idle()
                    onStart(main, area)
                }
                // no ad server stands behind the stand-ins: each network's error is shown in the area
                assertEquals(type.name, View.VISIBLE, area.visibility)
                // The area's first child must be a TextView whose text contains "error", in any
                // case.
                assertTrue(type.name, (area.getChildAt(0) as? TextView)?.text?.contains("error", ignoreCase = true) == true)
            }
        } finally {
            TkConfig.debugMode.value = false
        }
    }
}
