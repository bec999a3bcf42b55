package com.fennoria

import android.content.Intent
import android.database.sqlite.SQLiteOpenHelper
import android.os.Looper
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.auth_impl.AccountProviderImpl
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.db_impl.MyDatabaseUtil
import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.Stats
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import java.nio.file.Path
import java.time.Duration
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.job
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.TwitterStubServer

/**
 * The main screen as the program starts it, for the tests that start it. start() returns once the
 * jobs its resume starts have ended (the main account's id sets, and the pages made again after
 * them); finish(), in tearDown, ends the screens started and waits for the jobs still running (the
 * start's cleanup, the page store's old-record check), so that none runs on into the next test.
 * prepare(server), in setUp, starts the Twitter stand-in and saves alice; finish() then also stops it.
 */
object MainScreen {
    private val started = mutableListOf<ActivityController<FennoRia>>()
    private val properties = listOf("twitter4j.restBaseURL", "twitter4j.v2.restBaseURL")
    private var server: TwitterStubServer? = null

    /** A new page store (newStore: MyDatabaseUtil keeps one open helper for the process), the stand-in server and its properties, and alice as the current account. */
    fun prepare(server: TwitterStubServer, newStore: Boolean = true) {
        if (newStore) {
            val helper = MyDatabaseUtil::class.java.getDeclaredField("helper").apply { isAccessible = true }
            (helper.get(MyDatabaseUtil) as? SQLiteOpenHelper)?.close()
            helper.set(MyDatabaseUtil, null)
        }
        server.start(0, Path.of("stubs/seed.json"))
        this.server = server
        System.setProperty(properties[0], server.baseUrl + "/1.1/")
        System.setProperty(properties[1], server.baseUrl + "/2/")
        saveAlice()
    }

    fun saveAlice() {
        val context = RuntimeEnvironment.getApplication()
        val alice = AccountId(1001)
        AccountRepositoryImpl(context).addNewAccount(alice, ScreenName("alice"), InstanceName.twitter, "1001-alice-token", "alice-secret", "")
        AccountProviderImpl(context).saveCurrentAccountToSharedPreferences(
            alice, ScreenNameWIN(ScreenName("alice"), InstanceName.twitter), "1001-alice-token", "alice-secret", ""
        )
    }

    fun start(intent: Intent? = null): ActivityController<FennoRia> {
        val controller = Robolectric.buildActivity(FennoRia::class.java, intent).create().start().postCreate(null)
        started += controller
        val scope = controller.get().lifecycleScope.coroutineContext.job
        val before = scope.children.toSet()
        controller.resume().visible().topActivityResumed(true)
        val resumeJobs = scope.children.filter { it !in before }.toList()
        waitFor("the start's jobs") { resumeJobs.all { it.isCompleted }.takeIf { it } }
        return controller
    }

    fun finish() {
        // debug mode is kept in memory for the process; the debug graph's drawing thread ends once
        // the graph is hidden (it moves the test clock on)
        TkConfig.debugMode.value = false
        started.forEach { it.get().findViewById<View>(R.id.debug_graph)?.visibility = View.GONE }
        started.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        started.clear()
        Thread.sleep(50)
        waitFor("the running jobs ${Stats.sRunningTaskSet}") { Stats.sRunningTaskSet.isEmpty().takeIf { it } }
        server?.let { properties.forEach { System.clearProperty(it) }; it.stop() }
        server = null
    }

    /** The ids of the tweets whose rows the page shows, with all its rows laid out at once (a hidden row shows no text). */
    fun shownTweets(page: TimelineFragment): List<Long> {
        val list = page.requireView().findViewById<RecyclerView>(R.id.list)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50_000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 50_000)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .filter { it.findViewById<View>(R.id.body_text).visibility == View.VISIBLE }
            .mapNotNull { (page.viewModel.mStatusList.getOrNull(list.getChildAdapterPosition(it)) as? StatusListData)?.id }
    }

    /** Idles the main looper until value gives something, for at most the seconds given. */
    fun <T> waitFor(what: String, seconds: Long = 15, value: () -> T?): T {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            value()?.let { return it }
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }
}
