/*
 * Checks that the Mastodon instance info repository fetches from a stub server once and then
 * answers from its cache file. Each test starts the stub server from a seed file and stops it
 * afterwards. The test stops the server partway through, so every later load must come from the
 * cache or fail on the network. The forced reload comes last because it is the only step that goes
 * back to the server.
 */
package com.fennoria.core.repository

import android.content.Context
import com.fennoria.domain.InstanceName
import java.nio.file.Paths
import jp.quasatro.util.MyContext
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.runBlocking
import mastodon4j.api.exception.MastodonException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.MastodonStubServer

@RunWith(RobolectricTestRunner::class)
class MstInstanceInfoRepositoryTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = MastodonStubServer()

    @Before
    fun setUp() {
        // The context is set before the test body runs, ahead of any repository being created.
        MyContext.setContext(context)
        // The port is given as 0, and the test reads the real one from server.port instead of
        // fixing it.
        server.start(0, Paths.get("stubs/seed.json"))
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun instanceInfoIsLoadedOnceAndThenServedFromTheCacheFile() {
        val instanceName = InstanceName("127.0.0.1:${server.port}")
        val repo = MstInstanceInfoRepository(MyLogger("[test]: "), instanceName)
        // A new repository starts out expired because it has not loaded anything yet.
        assertTrue(repo.expired)
        assertEquals("Stub Social", runBlocking { repo.loadAsync(forceReload = false) }.title)
        assertFalse(repo.expired)

        // With the server gone, the next non-forced load can only succeed by reading cached data.
        server.stop()
        assertEquals("Stub Social", runBlocking { repo.loadAsync(forceReload = false) }.title)
        // A second repository instance reads the file directly, so this shows the data was written
        // to disk and not just kept in the first instance's memory.
        assertEquals("4.2.0", MstInstanceInfoRepository(MyLogger(""), instanceName).loadFromFile()!!.version)
        try {
            runBlocking { repo.loadAsync(forceReload = true) }
            fail("a forced reload asks the server")
        } catch (e: MastodonException) {
            // The failure is not an error response, because nothing answers once the server has
            // stopped.
            assertFalse(e.isErrorResponse)
        }
    }
}
