/*
 * Runs the app's own account store and Twitter client against a local TwitterStubServer seeded
 * from a JSON file, pointed there only by twitter4j's base-URL system properties. setUp must start
 * the server before setting the properties, because the URLs come from its baseUrl. tearDown
 * clears them so later tests do not reach a stopped server.
 */
package com.fennoria.shared_core.util

import android.content.Context
import com.fennoria.auth_impl.AccountProviderImpl
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import java.nio.file.Path
import jp.quasatro.util.MyContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.TwitterStubServer
import twitter4j.v2

/** The program's account store and Twitter instance, reaching the stand-in server by settings only. */
@RunWith(RobolectricTestRunner::class)
class TwitterStandInServerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = TwitterStubServer()
    /**
     * These are the keys set in setUp, listed once so tearDown clears exactly the same ones.
     */
    private val properties = listOf("twitter4j.restBaseURL", "twitter4j.v2.restBaseURL")

    @Before
    fun setUp() {
        server.start(0, Path.of("stubs/seed.json"))
        System.setProperty("twitter4j.restBaseURL", server.baseUrl + "/1.1/")
        System.setProperty("twitter4j.v2.restBaseURL", server.baseUrl + "/2/")
        MyContext.setContext(context)
    }

    @After
    fun tearDown() {
        properties.forEach { System.clearProperty(it) }
        server.stop()
    }

    @Test
    fun homeTimelineOfTheStoredAccountComesFromTheServerAndShowsALikeMadeThroughV2() {
        val alice = AccountId(1001)
        // The account is both stored and saved as current, so getTwitterInstance() with no
        // argument signs its requests with alice's tokens.
        AccountRepositoryImpl(context).addNewAccount(alice, ScreenName("alice"), InstanceName.twitter, "1001-alice-token", "alice-secret", "")
        AccountProviderImpl(context).saveCurrentAccountToSharedPreferences(
            alice, ScreenNameWIN(ScreenName("alice"), InstanceName.twitter), "1001-alice-token", "alice-secret", ""
        )
        val twitter = Twitter4JUtil.getTwitterInstance()

        // alice follows every other seed user: the home timeline starts with the 13 newest seed posts
        val home = twitter.homeTimeline
        // 113 down to 101 is 13 ids, newest first, each added to the shared base id.
        assertEquals((113 downTo 101).map { 1790000000000000000L + it }, home.take(13).map { it.id })
        // Post 103 is alice's own, so her own posts are part of her home timeline.
        assertEquals("alice", home.first { it.id == 1790000000000000103L }.user.screenName)

        val bobsPost = 1790000000000000110L
        assertFalse(home.first { it.id == bobsPost }.isFavorited)
        // The like goes through the v2 endpoint with alice's numeric id, and a fresh v1.1 home
        // fetch must then report the post as favorited, so both endpoints share one server state.
        assertTrue(twitter.v2.likeTweet(alice.value, bobsPost).result)
        assertTrue(twitter.homeTimeline.first { it.id == bobsPost }.isFavorited)
    }
}
