/*
 * Tests the SQLite schema upgrade path and the stores that sit on data.db: raw JSON rows for
 * tweets, direct messages, users and toots, user info for mention search, and pinned tweets. setUp
 * closes and clears the process-wide open helper, then deletes the file, so each test, and each
 * round of the upgrade loop, opens a fresh database. The upgrade test builds a version-1 file by
 * hand, migrates it to an older version, and compares the result of opening it against the schema
 * of a new database.
 */
package com.fennoria.db_impl

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.collection.LruCache
import com.fennoria.db_api.DBCache
import com.fennoria.db_api.StatusDumpInfo
import com.fennoria.db_util.SQLiteRawDataStore
import com.fennoria.domain.RowType
import com.fennoria.domain.ScreenName
import com.fennoria.domain.UserPinnedTweet
import jp.quasatro.util.MyContext
import jp.quasatro.util.MyLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import twitter4j.DirectMessage
import twitter4j.DirectMessageList
import twitter4j.ResponseList
import twitter4j.TwitterObjectFactory
import twitter4j.User

@RunWith(RobolectricTestRunner::class)
class DatabaseStoresTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val logger = MyLogger("[test]: ")

    @Before
    fun setUp() {
        MyContext.setContext(context)
        // MyDatabaseUtil keeps one open helper for the process: start each test on a new file.
        val field = MyDatabaseUtil::class.java.getDeclaredField("helper").apply { isAccessible = true }
        (field.get(MyDatabaseUtil) as? android.database.sqlite.SQLiteOpenHelper)?.close()
        // Setting the helper to null makes the next MyDatabaseUtil call create a new one. The
        // helper is closed first, so the file is not held open when it is deleted.
        field.set(MyDatabaseUtil, null)
        context.deleteDatabase("data.db")
    }

    private fun schema(db: SQLiteDatabase): Map<String, List<String>> {
        val tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type IN ('table','index') AND name NOT LIKE 'sqlite%' AND name != 'android_metadata'", null)
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        return tables.associateWith { name ->
            db.rawQuery("PRAGMA table_info($name)", null).use { c -> generateSequence { if (c.moveToNext()) c.getString(1) + " " + c.getString(2) else null }.toList() }
        }
    }

    @Test
    fun upgradeFromEachOlderVersionEndsWithTheFreshSchemaAndKeepsRows() {
        // Opening with no file on disk gives the schema a fresh install creates; every upgraded
        // file is compared against it.
        val fresh = schema(MyDatabaseUtil.getWritableDatabaseWithRetry(context, logger)!!)
        assertTrue(fresh.keys.containsAll(listOf("account_tab_info", "tab_record", "raw_data", "user_info", "user_pinned_tweet", "event_log")))

        // Each round starts at version 1 and migrates up to the given version. Versions 1 through
        // 7 are all older than the current version, 8.
        for (version in 1..7) {
            // Calling setUp again discards the helper and the file left by the previous round.
            setUp()
            // version 1 had the base tables only; a later one is version 1 migrated that far
            SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("data.db").apply { parentFile!!.mkdirs() }, null).use { db ->
                db.execSQL("CREATE TABLE account_tab_info (tabid INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER NOT NULL, tab_key TEXT NOT NULL, unread_did INTEGER NOT NULL, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL )")
                db.execSQL("CREATE UNIQUE INDEX account_tab_info_uk1 ON account_tab_info (account_id, tab_key)")
                db.execSQL("CREATE TABLE tab_record (rid INTEGER PRIMARY KEY AUTOINCREMENT, tabid INTEGER NOT NULL, row_type INTEGER NOT NULL, did INTEGER NOT NULL, record_data TEXT, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL )")
                db.execSQL("CREATE UNIQUE INDEX tab_record_uk1 ON tab_record (tabid, row_type, did)")
                SQLiteRawDataStore.createRawDataTable(db, logger)
                // TableCreator brings the hand-made version-1 tables up to the given version, so
                // this file looks like an install that stopped there.
                TableCreator(logger).migrate(db, 1, version)
                // The row is inserted after the migration, so what is checked is that the
                // open-time upgrade keeps existing data.
                db.execSQL("INSERT INTO tab_record (tabid, row_type, did, created_at, updated_at) VALUES (1, 0, 42, 0, 0)")
                // Setting the older user_version makes MyDatabaseUtil run its upgrade the next
                // time it opens the file.
                db.version = version
            }
            val upgraded = MyDatabaseUtil.getWritableDatabaseWithRetry(context, logger)!!
            // The message names the starting version, so a failure shows which upgrade path
            // differs.
            assertEquals("from version $version", fresh, schema(upgraded))
            assertEquals(8, upgraded.version)
            upgraded.rawQuery("SELECT did FROM tab_record", null).use { c ->
                assertTrue(c.moveToFirst())
                // The row inserted before the upgrade, did 42, is still there.
                assertEquals(42L, c.getLong(0))
            }
        }
    }

    /**
     * Minimal JSON for twitter4j and Mastodon objects. The DM's sender is 8, which matches the
     * user in dmUserJson.
     */
    private val statusJson = """{"id":101,"text":"hello","user":{"id":7,"screen_name":"alice","name":"Alice"}}"""
    private val dmJson = """{"type":"message_create","id":"201","created_timestamp":"1500000000000","message_create":{"target":{"recipient_id":"7"},"sender_id":"8","message_data":{"text":"psst"}}}"""
    private val dmUserJson = """{"id":8,"screen_name":"bob","name":"Bob"}"""
    private val mstStatusJson = """{"id":"301","content":"<p>toot</p>","account":{"id":"9","username":"carol"}}"""

    /**
     * A bare ResponseList over an ArrayList, with no rate limit and access level 0, so the user
     * page can be passed into saveDMRawJson.
     */
    private class Page<T>(items: List<T>) : ArrayList<T>(items), ResponseList<T> {
        override fun getRateLimitStatus() = null
        override fun getAccessLevel() = 0
    }

    /**
     * The same for DirectMessageList, with no next cursor.
     */
    private class DmPage(items: List<DirectMessage>) : ArrayList<DirectMessage>(items), DirectMessageList {
        override fun getNextCursor() = null
        override fun getRateLimitStatus() = null
        override fun getAccessLevel() = 0
    }

    @Test
    fun rawJsonOfTweetsMessagesAndTootsIsSavedLoadedCountedAndDeleted() {
        val repo = RawDataRepositoryImpl(context, logger)
        repo.saveStatuses(listOf(StatusDumpInfo(101, statusJson)), RowType.STATUS)
        // Messages and users go in with their raw JSON in parallel lists.
        val saved = repo.saveDMRawJson(
            DmPage(listOf(TwitterObjectFactory.createDirectMessage(dmJson))), arrayListOf(dmJson),
            Page(listOf(TwitterObjectFactory.createUser(dmUserJson))), arrayListOf(dmUserJson)
        )
        assertTrue(repo.saveStatusJson(301, mstStatusJson, RowType.MST_STATUS))

        assertEquals(2, saved)
        assertEquals("hello", repo.loadStatus(101)!!.text)
        // Loading a status also puts it into the shared DBCache status cache.
        assertEquals("alice", DBCache.sStatusCache.get(101)!!.user.screenName)
        assertEquals("psst", repo.loadDMEvent(201)!!.text)
        assertEquals("bob", repo.loadUser(8)!!.screenName)
        assertEquals(1, repo.getDmUserCount())
        assertEquals("<p>toot</p>", repo.loadMstStatus(301)!!.content)

        // Deleting by RowType.STATUS removes only status rows; the DM row below is still there.
        assertTrue(repo.deleteRawJson(RowType.STATUS))
        assertNull(repo.loadStatus(101))
        assertEquals("psst", repo.loadDMEvent(201)!!.text)
    }

    @Test
    fun rowsAreKeyedByTypeAndIdAndABrokenRowIsSkipped() {
        val repo = RawDataRepositoryImpl(context, logger)
        repo.saveStatusJson(5, statusJson, RowType.STATUS)
        // Status and DM rows both use id 5 and both stay readable, so rows are keyed by type and
        // id together.
        repo.saveStatusJson(5, dmJson, RowType.DM_EVENT)
        repo.saveStatusJson(6, "{broken", RowType.STATUS)
        // The valid JSON saved second replaces the broken row for id 6.
        repo.saveStatusJson(6, statusJson.replace("hello", "again"), RowType.STATUS)
        // Id 7 holds only broken JSON, so loading gives null and nothing reaches the cache.
        repo.saveStatusJson(7, "{broken", RowType.STATUS)

        assertEquals("psst", repo.loadDMEvent(5)!!.text)
        assertNull(repo.loadStatus(7))
        assertNull(DBCache.sStatusCache.get(7))

        val cache = LruCache<Long, twitter4j.Status>(10)
        // Of the ids 5 to 8, loadStatuses caches the ones that parse as statuses: 5 and 6. Id 7 is
        // broken and id 8 is missing. It returns the one asked for, 6.
        val found = repo.loadStatuses(6, arrayListOf(5L, 6L, 7L, 8L), cache)
        assertEquals("again", found!!.text)
        assertEquals(setOf(5L, 6L), cache.snapshot().keys)

        // a DM lookup reads the stored message events
        val dms = HashMap<Long, DirectMessage>()
        assertEquals(1, repo.loadRawDataToMap(RowType.DM, arrayListOf(5L), null, dms, null, null))
        // There is no DM_USER row with id 5, so the lookup finds 0 rows.
        assertEquals(0, repo.loadRawDataToMap(RowType.DM_USER, arrayListOf(5L), null, null, null, null))
    }

    /**
     * Builds a twitter4j User from JSON that includes a profile image URL.
     */
    private fun user(id: Long, screenName: String, name: String): User =
        TwitterObjectFactory.createUser("""{"id":$id,"screen_name":"$screenName","name":"$name","profile_image_url_https":"https://img/${id}_normal.png"}""")

    @Test
    fun mentionSearchFindsScreenNamePrefixThenInsideThenNames() {
        val store = UserInfoDataStoreImpl(context, logger)
        assertEquals(4, store.saveUsers(listOf(user(1, "alice", "Bob"), user(2, "malice", "X"), user(3, "zed", "Alicia"), user(4, "nobody", "No"))))

        // For "ali", alice matches as a screen-name prefix and comes first, then malice matches
        // inside the screen name, then zed matches by the name Alicia. nobody does not match.
        val found = UserInfoDelegate(logger).getUserInfoList(context, "ali", 10)
        assertEquals(listOf("alice", "malice", "zed"), found.map { it.screenName.rawValue })
        // An empty query returns every saved user, up to the limit.
        assertEquals(4, UserInfoDelegate(logger).getUserInfoList(context, "", 10).size)
        // The limit caps the result even when more users match.
        assertEquals(1, UserInfoDelegate(logger).getUserInfoList(context, "ali", 1).size)
    }

    @Test
    fun savingAgainKeepsTheMentionTimeAndOldUsersAreDeletedByIt() {
        val store = UserInfoDataStoreImpl(context, logger)
        val delegate = UserInfoDelegate(logger)
        store.saveUsers(listOf(user(1, "alice", "A"), user(2, "bob", "B"), user(3, "carol", "C")))
        // Records a mention time of 5000 for user 2 inside a counted transaction.
        MyDatabaseUtil.transactionWithDBAccessCount(context, logger) { delegate.updateUserInfo(it, 2, "bob", 5000L) }
        // Saving user 2 again under a new screen name keeps the stored mention time.
        store.saveUsers(listOf(user(2, "bobby", "B")))

        val bob = delegate.getUserInfoList(context, "bob", 10).single()
        assertEquals(5000L, bob.lastMentionedAt)
        assertEquals(2, store.getNotDeletedUserInfoCount(1))

        // With threshold 1, alice and carol, which were never mentioned, are deleted. bobby,
        // mentioned at 5000, stays.
        store.deleteOldUserInfo(1)
        assertEquals(listOf("bobby"), delegate.getUserInfoList(context, null, 10).map { it.screenName.rawValue })

        // a lost user_info table is made again on the next save
        MyDatabaseUtil.getWritableDatabaseWithRetry(context, logger)!!.execSQL("DROP TABLE user_info")
        // saveUsers reports one saved user after it recreates the dropped table.
        assertEquals(1, store.saveUsers(listOf(user(4, "dave", "D"))))
        assertTrue(delegate.deleteUserInfo(context, 4))
        assertEquals(0, store.getNotDeletedUserInfoCount(0))
    }

    @Test
    fun pinnedTweetExpiresFifteenMinutesAfterItsLastUpdateAndKeepsItsCreationTime() {
        val store: com.fennoria.db_api.UserPinnedTweetDataStore = UserPinnedTweetDataStoreImpl(context, logger)
        val now = System.currentTimeMillis()
        // old is one second past the renewal interval, so a pin with that update time has already
        // expired.
        val old = now - (UserPinnedTweet.PINNED_TWEET_RENEWAL_INTERVAL_SEC + 1) * 1000L
        store.save(UserPinnedTweet(ScreenName("alice"), 7, 100, closed = true, createdAt = old, updatedAt = old))

        val stale = store.load(ScreenName("alice"))!!
        assertTrue(stale.isExpired)
        assertTrue(stale.closed)
        assertNull(store.load(ScreenName("bob")))

        // Saving the same screen name again updates the pin id, the closed flag and the update
        // time, but keeps the first createdAt, as checked below.
        store.save(UserPinnedTweet(ScreenName("alice"), 7, 200, closed = false, createdAt = now, updatedAt = now))
        val renewed = store.load(ScreenName("alice"))!!
        assertFalse(renewed.isExpired)
        assertEquals(200L, renewed.pinnedTweetId)
        assertEquals(old, renewed.createdAt)
        // A one-second range allows for the clock ticking between now and the check.
        assertTrue(renewed.secondsToExpire() in 899..900)
    }
}
