package com.fennoria

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.fennoria.domain.Stats
import java.time.Duration
import kotlinx.coroutines.job
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The main screen as the program starts it, for the tests that start it. start() returns once the
 * jobs its resume starts have ended (the main account's id sets, and the pages made again after
 * them); finish(), in tearDown, ends the screens started and waits for the jobs still running (the
 * start's cleanup, the page store's old-record check), so that none runs on into the next test.
 */
object MainScreen {
    private val started = mutableListOf<ActivityController<FennoRia>>()

    fun start(intent: Intent? = null): ActivityController<FennoRia> {
        val controller = Robolectric.buildActivity(FennoRia::class.java, intent).create().start().postCreate(null)
        started += controller
        val scope = controller.get().lifecycleScope.coroutineContext.job
        val before = scope.children.toSet()
        controller.resume().visible().topActivityResumed(true)
        val resumeJobs = scope.children.filter { it !in before }.toList()
        waitUntil("the start's jobs") { resumeJobs.all { it.isCompleted } }
        return controller
    }

    fun finish() {
        // the debug graph's drawing thread ends once the graph is hidden (it moves the test clock on)
        started.forEach { it.get().findViewById<View>(R.id.debug_graph)?.visibility = View.GONE }
        started.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        started.clear()
        Thread.sleep(50)
        waitUntil("the running jobs ${Stats.sRunningTaskSet}") { Stats.sRunningTaskSet.isEmpty() }
    }

    private fun waitUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }
}
