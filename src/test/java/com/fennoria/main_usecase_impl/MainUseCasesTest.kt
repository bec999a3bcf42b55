/*
 * Drives the app's main screen end to end: each test seeds the Twitter server, local files,
 * preferences or the database, starts FennoRia through MainScreen, then polls with waitFor until
 * background work has finished. Dialogs are driven by their text, not their ids. shownMenuWith
 * finds the newest showing list dialog that has a matching row, rowOf picks the row, and tap
 * clicks it and drains the main looper so the next dialog can open. State that lives for the whole
 * process is reset around every test: the per-account id caches in AppCache, the debug flag, and
 * the screen itself through MainScreen.prepare and finish.
 */
package com.fennoria.main_usecase_impl

import android.content.ClipboardManager
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.Context
import android.database.DatabaseUtils
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fennoria.FennoRia
import com.fennoria.MainScreen
import com.fennoria.auth_impl.AccountProviderImpl
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.common.Pref
import com.fennoria.common.util.PrefUtil
import com.fennoria.core.AppCache
import com.fennoria.core.repository.BlocksTweetIdsRepository
import com.fennoria.core.repository.MstInstanceInfoRepository
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.db_impl.EventLogDataStoreImpl
import com.fennoria.db_impl.MyDatabaseUtil
import com.fennoria.domain.AccountId
import com.fennoria.domain.EventLog
import com.fennoria.domain.InstanceName
import com.fennoria.domain.LabelColor
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.profile_fragment_impl.ProfileFragment
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.repository.LongIdsDataStore
import com.fennoria.shared_core.theme.ThemeConfig
import com.fennoria.shared_core.theme.ThemeProperty
import com.fennoria.domain.ThemeId
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_renderer_impl.TimelineAdapterViewHolder
import java.io.File
import java.nio.file.Path
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import jp.quasatro.util.VersionInfo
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.MastodonStubServer
import stubserver.TwitterStubServer

/**
 * The main use cases as the program starts them: at the main screen's start (cache
 * cleanup, id loads, instance info, tab migration), from a page's load (old user info) and from
 * the menus (instance info, theme, URL sub-menu, a tweet's debug menu: the debug log mail).
 */
@RunWith(RobolectricTestRunner::class)
class MainUseCasesTest {
    /**
     * The application context, used for the database, the file and cache dirs, the event log store
     * and the clipboard.
     */
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = TwitterStubServer()
    /**
     * A logger with an empty tag, passed to the stores and database helpers that require one.
     */
    private val logger = MyLogger("")

    /**
     * Runs before every start: the caches must be empty and the preference written before FennoRia
     * is created.
     */
    @Before
    fun setUp() {
        // the id repositories are kept per account for the process: start each test without them
        listOf("sFollowFollowerIdsRepositories", "sBlocksUserIdsRepositories", "sBlocksTweetIdsRepositories", "sNoRetweetsIdsRepositories").forEach {
            (AppCache::class.java.getDeclaredField(it).apply { isAccessible = true }.get(AppCache) as HashMap<*, *>).clear()
        }
        MainScreen.prepare(server)
        // Records the showcase as already viewed, so every start runs with that preference set
        // before the tests tap the bottom toolbar.
        PrefUtil.sharedPreferences.edit().putBoolean(Pref.KEY_SHOWCASE_VIEWED, true).commit()
    }

    @After
    fun tearDown() {
        MainScreen.finish()
        // debugMode is a global value. It is cleared so that only tests that set it themselves see
        // the debug menus.
        TkConfig.debugMode.value = false
    }

    /**
     * Ten seconds by default. The trimming test passes 20 because its wait spans a second start
     * and a database cleanup.
     */
    private fun <T> waitFor(what: String, seconds: Long = 10, value: () -> T?): T = MainScreen.waitFor(what, seconds, value)

    private fun start(): FennoRia = MainScreen.start().get()

    /**
     * lastOrNull picks the most recently shown dialog, so when a sub-menu opens over its parent,
     * the sub-menu wins if both have a matching row.
     */
    private fun shownMenuWith(text: String): android.app.AlertDialog? = ShadowDialog.getShownDialogs().filterIsInstance<android.app.AlertDialog>()
        .lastOrNull { it.isShowing && it.listView?.adapter != null && rowOf(it, text) != null }

    /**
     * Builds every row through the adapter with no view to recycle, so the click listeners the
     * adapter attaches can be fired even though the list is never laid out.
     */
    private fun rows(menu: android.app.AlertDialog): List<View> =
        (0 until menu.listView.adapter.count).map { menu.listView.adapter.getView(it, null, menu.listView) }

    private fun textOf(row: View) = row.findViewById<TextView>(android.R.id.text1).text.toString()

    private fun rowOf(menu: android.app.AlertDialog, text: String): View? = rows(menu).firstOrNull { textOf(it).startsWith(text) }

    /** Taps the item of the showing menu that starts with the text. */
    private fun tap(text: String) {
        // Waits until a menu with that row is showing. The !! throws if the row disappears between
        // the wait and the lookup.
        rowOf(waitFor(text) { shownMenuWith(text) }, text)!!.findViewById<View>(android.R.id.text1).performClick()
        // Drains the main looper so the work the click posts, such as opening the next dialog, has
        // run before the caller continues.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Collects text depth-first from every TextView, including buttons and edit fields, which
     * extend TextView. Views that are neither a TextView nor a ViewGroup add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun theStartLoadsTheBlockedTheFollowAndFollowerAndTheNoRetweetIdsOfTheMainAccount() {
        // Server-side state set up before the start: account 1001 blocks 1005.
        val twitter = Twitter4JUtil.getTwitterInstance(AccountId(1001))
        twitter.createBlock(1005)
        // Through Twitter4J's updateFriendship, the third argument turns off retweets from 1002.
        // This is what must show up in the no-retweets ids.
        twitter.updateFriendship(1002, false, false)
        // a tweet blocked in this program is kept in the account's file only
        BlocksTweetIdsRepository(AccountId(1001)).apply { add(1790000000000000104); save() }

        start()
        val id = AccountId(1001)
        // The wait is keyed only on the no-retweets repository. The assertions below assume the
        // block and follow ids are loaded by the time it reports loaded.
        waitFor("the ids") { AppCache.getNoRetweetsIdsRepository(id).isLoaded.takeIf { it } }
        // The block comes from the server; the blocked tweet comes only from the local file saved
        // above.
        assertTrue(AppCache.getBlocksUserIdsRepository(id).isBlocking(1005))
        assertTrue(AppCache.getBlocksTweetIdsRepository(id).isBlocking(1790000000000000104))
        val follows = AppCache.getFollowFollowerIdsRepository(id)
        // Worked case: 1001 follows 1002 and 1004, and 1004 follows back.
        assertTrue(follows.isFollowing(1002) && follows.isFollowing(1004) && follows.isFollowed(1004))
        // the block ended the follows both ways
        assertFalse(follows.isFollowing(1005) || follows.isFollowed(1005))
        // Reads the no_retweets.dat file back for the account, which checks that the start also
        // wrote the ids to the local cache.
        assertTrue(LongIdsDataStore("no_retweets.dat").apply { loadFromLocalCacheFile(id, false) }.contains(1002))
    }

    @Test
    fun aMastodonAccountLoadsItsInstanceInfoAtTheStartAndTheAccountMenuShowsIt() {
        // Port 0 lets the system choose a free port. The seed file fills the server's data, and
        // finally stops the server even when an assertion fails.
        val mastodon = MastodonStubServer()
        mastodon.start(0, Path.of("stubs/seed.json"))
        try {
            // The instance name is host:port, so it is different on every run and cannot clash
            // with a file left by an earlier run.
            val instance = InstanceName("127.0.0.1:${mastodon.port}")
            AccountRepositoryImpl(context).addNewAccount(AccountId(1001), ScreenName("alice"), instance, "alice-mst-token", "", "")
            // Makes the Mastodon account the current one, so the start loads its instance info.
            AccountProviderImpl(context).saveCurrentAccountToSharedPreferences(
                AccountId(1001), ScreenNameWIN(ScreenName("alice"), instance), "alice-mst-token", "", ""
            )
            val main = start()
            // The start writes the instance info to a file; polling the file shows the load has
            // finished.
            assertEquals("Stub Social", waitFor("the instance info") { MstInstanceInfoRepository(logger, instance).loadFromFile()?.title })

            main.binding.bottomToolbarLayout.menuButton.performClick()
            tap(main.getString(R.string.menu_show_account_list))
            tap("@alice@")
            tap(main.getString(R.string.menu_instance_info))
            // The instance dialog is not a list, so the text is searched across the view trees of
            // all showing dialogs.
            val message = waitFor("the instance dialog") {
                ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { texts(it.window!!.decorView) }.firstOrNull { it.startsWith("Stub Social") }
            }
            // The expected layout is title, version, a separator line, then the description. The
            // message is passed as the assertion text so a failure prints it.
            assertTrue(message, message.startsWith("Stub Social\nv4.2.0\n----\nA stand-in Mastodon instance"))
            // The uri line carries the same host:port as the instance name.
            assertTrue(message, message.contains("uri:127.0.0.1:${mastodon.port}"))

            // the account's colour labels, from the instance's own account: alice put into the first box
            main.binding.bottomToolbarLayout.menuButton.performClick()
            tap(main.getString(R.string.menu_show_account_list))
            tap("@alice@")
            tap(main.getString(R.string.config_color_label))
            // The first box in the ordered list. Its name, as shown to the user, is the row that
            // is tapped.
            val box = LabelColor.getAllOrderedColorBoxes().first()
            tap(box.getBoxName(main, PrefUtil.sharedPreferences))
            // The user set is stored per instance, and alice's id 1001 is the only member.
            assertEquals(setOf(1001L), box.getUserSetOf(instance))
        } finally {
            mastodon.stop()
        }
    }

    @Test
    fun theStartDeletesOldCacheFilesAndOldEventLogsAndKeepsNewOnes() {
        // Four days in milliseconds: 4 × 24 × 60 × 60 × 1000 = 345,600,000, subtracted from now.
        val old = System.currentTimeMillis() - 4 * 24 * 60 * 60 * 1000L
        // Creates the directory if needed and writes one character. Only aged files get their
        // modified time moved back.
        fun file(dir: File, name: String, aged: Boolean) = File(dir.apply { mkdirs() }, name).apply { writeText("x"); if (aged) setLastModified(old) }
        val image = File(context.cacheDir, "image")
        // Expected to be deleted: an aged icon in the image cache, an aged export_ text file and
        // an aged json file in the files dir.
        val files = listOf(file(image, "icon_old", true), file(context.cacheDir, "export_old.txt", true), file(context.filesDir, "old.json", true))
        // Expected to survive: the two fresh files, and an aged cache file whose name fits neither
        // pattern. So age alone does not select a file.
        val kept = listOf(file(image, "icon_new", false), file(context.cacheDir, "export_new.txt", false), file(context.cacheDir, "other_old", true))
        val store = EventLogDataStoreImpl(context, logger)
        // This log is dated four days before old, which is eight days ago; the reply log below is
        // dated now.
        store.add(EventLog.create(AccountId(1001), EventLog.EventType.NewTweets, "", 1, "", 10).copy(createdAt = old - 4 * 24 * 60 * 60 * 1000L))
        store.add(EventLog.create(AccountId(1001), EventLog.EventType.NewReply, "", 1, "", 10))

        start()
        // Waits until one log remains. The file checks below run only after that cleanup has been
        // seen.
        waitFor("the old logs deleted") { store.loadAll().takeIf { it.size == 1 } }
        assertEquals(EventLog.EventType.NewReply, store.loadAll().single().type)
        assertEquals(listOf(false, false, false), files.map { it.exists() })
        assertEquals(listOf(true, true, true), kept.map { it.exists() })
    }

    @Test
    fun theTabsAreMigratedOnceWhenTheRecordedRevisionIsAnOlderOne() {
        // Records a revision before the start; the start must then replace it.
        TPConfig.saveLastRevision(99895)
        val main = start()
        // -1 is the default when no revision is saved. After the start, the saved revision must
        // equal the installed version code.
        assertEquals(VersionInfo.getVersionInfo(context)!!.code, TPConfig.getLastRevision(-1))
        // this edition has no tab to add: the deck is the default one
        assertTrue(main.viewModel.deckValue.any { it.type == PaneType.TW_HOME_TIMELINE })
    }

    @Test
    fun aPageLoadedFromThePageStoreTrimsTheOldUserInfoToTheLatestThousand() {
        // One transaction inserts 1020 users with ids 500001 to 501020. Their timestamps run from
        // 1 to 1020, so the ones with the highest values are the latest.
        MyDatabaseUtil.transactionWithDBAccessCount(context, logger) { db ->
            (1..1020L).forEach { i ->
                db.insertOrThrow("user_info", null, ContentValues().apply {
                    put("user_id", 500000 + i); put("screen_name", "u$i"); put("name", "u$i"); put("profile_url", "")
                    put("last_mentioned_at", i); put("created_at", i); put("updated_at", i)
                })
            }
        }
        // Counts rows through a readable database. The !! fails the test if the helper returns
        // null.
        fun count(table: String) = MyDatabaseUtil.executeWithReadableDatabase(context, logger) { DatabaseUtils.queryNumEntries(it, table) }!!
        // Starts the main screen, switches to the home tab and waits until it shows at least one
        // tweet row.
        fun showHome() {
            val main = start()
            val index = main.viewModel.deckValue.indexOfFirst { it.type == PaneType.TW_HOME_TIMELINE }
            main.binding.pager.currentItem = index
            waitFor("the home rows") {
                (main.mFragmentPagerAdapter?.getFragment(index) as? TimelineFragment)?.takeIf { f -> f.viewModel.mStatusList.any { it is StatusListData } }
            }
        }
        // the first start loads the home page from the server into the page store; the next reads it from there
        showHome()
        // The second start must find stored rows, otherwise it would fetch from the server again
        // and never take the path that reads from the page store.
        waitFor("the stored rows") { count("tab_record").takeIf { it > 0 } }
        showHome()
        // The cleanup runs after the second load, hence the longer wait. From 1020 rows, 20 are
        // removed.
        waitFor("the old user info deleted", 20) { count("user_info").takeIf { it <= 1000 } }
        // Exactly 1000 must remain, not merely at most 1000.
        assertEquals(1000L, count("user_info"))
    }

    @Test
    fun theThemeMenuSavesThePickedThemeAndRestartsTheMainScreen() {
        val main = start()
        main.binding.bottomToolbarLayout.menuButton.performClick()
        // Opens the theme list from the bottom toolbar menu.
        tap(main.getString(R.string.theme))
        // The menu is recognised by the title of the first theme id.
        val menu = waitFor("the theme menu") { shownMenuWith(ThemeProperty.get(ThemeId.values().first()).title) }
        val titles = rows(menu).map { textOf(it) }
        // Exactly one row carries the " [CURRENT]" suffix.
        assertEquals(1, titles.count { it.endsWith(" [CURRENT]") })
        // Picks the first row without the suffix. Its index is then used against
        // PREF_MAIN_THEME_VALUES, which assumes the rows are in that array's order.
        val picked = titles.indexOfFirst { !it.endsWith(" [CURRENT]") }
        rows(menu)[picked].findViewById<View>(android.R.id.text1).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The saved value is the picked entry's rawValue, stored under the "Theme" key.
        assertEquals(ThemeConfig.PREF_MAIN_THEME_VALUES[picked].rawValue, PrefUtil.sharedPreferences.getString("Theme", null))
        // The restart is a new FennoRia activity, while the current instance finishes.
        assertEquals(FennoRia::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun theUrlSubMenuOfTheProfileUrlCopiesIt() {
        // The profile is shown with the mutual-icon preference turned off.
        PrefUtil.sharedPreferences.edit().putBoolean(TPConfig.showMutualIcon.prefKey, false).commit()
        val main = start()
        main.binding.pager.currentItem = main.viewModel.deckValue.indexOfFirst { it.type == PaneType.TW_PROFILE }
        // Waits for both the view and the loaded user, since the URL text is filled from the user.
        val profile = waitFor("the profile") { main.getCurrentFragmentAs(ProfileFragment::class.java)?.takeIf { it.view != null && it.user != null } }
        // performLongClick returns true only if a long-click listener handled it.
        assertTrue(profile.requireView().findViewById<View>(com.fennoria.profile_fragment_impl.R.id.url_text).performLongClick())

        val menu = waitFor("the URL menu") { shownMenuWith(main.getString(R.string.browser_url_confirm_copy)) }
        // Exactly three rows, in this order: open in the internal browser, open in an external
        // browser, copy.
        assertEquals(
            listOf(R.string.config_open_link_with_internal_browser, R.string.browser_open_browser_button, R.string.browser_url_confirm_copy).map { main.getString(it) },
            rows(menu).map { textOf(it) }
        )
        tap(main.getString(R.string.browser_url_confirm_copy))
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The URL copied is the profile URL of the account the server returns.
        assertEquals("https://alice.example/", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(main.getString(R.string.browser_url_confirm_copied), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theDebugMenuOfATweetDumpsItsJsonAndHandsTheDebugLogMailToTheSystem() {
        // Debug mode turns on the debug item in the tweet menu. tearDown clears it again.
        TkConfig.debugMode.value = true
        val main = start()
        val index = main.viewModel.deckValue.indexOfFirst { it.type == PaneType.TW_HOME_TIMELINE }
        main.binding.pager.currentItem = index
        // Also waits for the current job to end, so a refresh cannot replace the rows while the
        // test reaches for the first one.
        val home = waitFor("the home rows") {
            (main.mFragmentPagerAdapter?.getFragment(index) as? TimelineFragment)
                ?.takeIf { f -> f.viewModel.mStatusList.any { it is StatusListData } && !f.pagerFragmentViewModel.isCurrentJobRunning() }
        }
        val list = home.mRecyclerViewPresenter.mRecyclerView
        waitFor("the first row") {
            // Measures and lays out the list at 1080 by 1920 on every poll, so a holder exists for
            // position 0 even before any other layout pass.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            // The row's tag holds its TimelineAdapterViewHolder. The long click goes to its
            // virtualRow.
            list.findViewHolderForAdapterPosition(0)?.let { (it.itemView.tag as TimelineAdapterViewHolder).virtualRow }
        }.performLongClick()
        // The debug item's text is the menu_debug string followed by a colon, which opens the
        // debug sub-menu.
        tap(main.getString(R.string.menu_debug) + ":")
        // The sub-menu item is matched by its literal text.
        tap("JSONダンプ(tweet)+デバッグメール送信")

        // The confirmation is found by its message text among the showing dialogs.
        val confirm = waitFor("the send confirmation") {
            ShadowDialog.getShownDialogs().filterIsInstance<android.app.AlertDialog>().lastOrNull {
                it.isShowing && texts(it.window!!.decorView).contains(main.getString(R.string.debug_mode_send_debug_log_confirm_message))
            }
        }
        // The neutral button is the one that sends.
        confirm.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val chooser = shadowOf(main).nextStartedActivity
        // The mail is wrapped in a chooser; the actual send intent is its EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("[FennoRia] Debug Logs : json dump", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        // the zip of the log files and the dumped JSON, through the file provider
        assertEquals("content", mail.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.scheme)
        // The zip is written to filesDir as attach.zip and must not be empty.
        assertTrue(File(context.filesDir, "attach.zip").length() > 0)
    }
}
