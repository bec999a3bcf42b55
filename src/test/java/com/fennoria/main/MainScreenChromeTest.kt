/*
 * Robolectric tests that drive the FennoRia main activity against a TwitterStubServer that
 * MainScreen prepares before each test and finishes after it, covering the first-run guide, the
 * home button and side menu, the back key, the option menu and the small activities that accept
 * text, shortcuts, links and design URLs. Posted UI work runs only when a test advances the paused
 * main looper, through idle or the stepped drawer slide in sideMenuOpen. Menus are found through
 * ShadowDialog, and their rows are built straight from each dialog's adapter. Activities a screen
 * starts are read back from the application shadow's queue of started intents.
 */
package com.fennoria.main

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.RecyclerView
import com.espian.showcaseview.ShowcaseView
import com.fennoria.FennoRia
import com.fennoria.MainScreen
import com.fennoria.common.Pref
import com.fennoria.common.util.PrefUtil
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.domain.BottomToolbar
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.DeckType
import com.fennoria.domain.PaneType
import com.fennoria.domain.ThemeId
import com.fennoria.main.ui.IntentAcceptorForAppShortcuts
import com.fennoria.main.twitter_intent_accepter.TwitterIntentAccepterActivity
import com.fennoria.main.ui.TextSelectorActivity
import com.fennoria.main_usecase_impl.ImportDesignUseCase
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.xmlpull.v1.XmlPullParser
import stubserver.TwitterStubServer

/**
 * The main screen's chrome (bottom toolbar, side menu, keys, option menu, first-run
 * guide) as FennoRia builds it, and the small screens around it.
 */
@RunWith(RobolectricTestRunner::class)
class MainScreenChromeTest {
    /**
     * The application context, used for the package manager, the resources and the clipboard
     * service.
     */
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new test instance for each test, so each test gets its own stub server.
     */
    private val server = TwitterStubServer()

    @Before
    fun setUp() {
        // Every test starts screens that talk to this server, so it is wired in before each one.
        MainScreen.prepare(server)
    }

    /**
     * Runs after each test even when the test failed, so a test never inherits a live screen.
     */
    @After
    fun tearDown() = MainScreen.finish()

    /**
     * Advances the paused main looper's clock by 300 ms and runs each task due in that span.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    /** The side menu after its slide (no frames are drawn here: the slide is stepped by hand). */
    private fun sideMenuOpen(main: FennoRia): Boolean {
        // Twenty steps of 50 ms move the clock on by one second in all, and computeScroll after
        // each step advances the drawer's slide as a drawn frame would.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            main.binding.drawerLayout.computeScroll()
        }
        // The START drawer is the side menu.
        return main.binding.drawerLayout.isDrawerOpen(GravityCompat.START)
    }

    /** The main screen after its first-run guide was seen. */
    private fun start(): FennoRia {
        // commit writes the flag at once, so the screen already sees the guide as viewed when it
        // starts.
        PrefUtil.sharedPreferences.edit().putBoolean(Pref.KEY_SHOWCASE_VIEWED, true).commit()
        // idle lets the startup work posted by the screen run before the test touches it.
        return MainScreen.start().get().also { idle() }
    }

    /**
     * The button is looked up by function because the saved toolbar settings decide which slot
     * holds a function; first throws when no button has that function.
     */
    private fun buttonOf(main: FennoRia, function: BottomToolbarFunction) =
        main.findViewById<ImageButton>(BottomToolbar.buttons.first { it.function == function }.buttonId)

    /**
     * Gives the newest showing list dialog that has a row with this label, or null, which lets
     * callers tell one menu from another.
     */
    private fun shownMenuWith(text: String): AlertDialog? =
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { d ->
            d.isShowing && d.listView != null && rowOf(d, text) != null
        }

    /**
     * Each row is built from the adapter, so no layout pass is needed, and a row matches on its
     * text1 label.
     */
    private fun rowOf(dialog: AlertDialog, text: String): View? =
        (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getView(it, null, dialog.listView) }
            .firstOrNull { it.findViewById<TextView>(android.R.id.text1)?.text?.toString() == text }

    @Test
    fun firstStartShowsTheGuideOnce() {
        // This start does not go through start(), so the guide flag is unset and this counts as a
        // first start.
        val first = MainScreen.start().get()
        assertTrue(first.viewModel.enableShowcaseView)
        // The guide is a ShowcaseView added directly to the window's decor view.
        assertTrue((0 until (first.window.decorView as android.view.ViewGroup).childCount).any {
            (first.window.decorView as android.view.ViewGroup).getChildAt(it) is ShowcaseView
        })
        // while it shows, the new-tweet button does nothing
        buttonOf(first, BottomToolbarFunction.NEWTWEET).performClick()
        idle()
        // No activity was started, so the tap was swallowed while the guide showed.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        // A second start sees the guide as already seen, so showing it once is enough to mark it.
        val second = MainScreen.start().get()
        assertFalse(second.viewModel.enableShowcaseView)
    }

    @Test
    fun homeButtonGoesHomeThenOpensTheSideMenuWhoseRowsMoveToTheirTabs() {
        val main = start()
        // other is any page but home: 1 when home is 0, else 0.
        val home = main.viewModel.deckValue.indexOfFirst { it.isDefaultAccountHomeTab }
        val other = if (home == 0) 1 else 0
        // The screen is moved off home first, so the click has something to change.
        main.viewModel.currentPage.value = other
        buttonOf(main, BottomToolbarFunction.HOME).performClick()
        idle()
        assertEquals(home, main.viewModel.currentPage.value)

        // A second tap while home is already current opens the side menu instead.
        buttonOf(main, BottomToolbarFunction.HOME).performClick()
        assertTrue(sideMenuOpen(main))
        val tabs = main.findViewById<RecyclerView>(R.id.tab_list_recycler_view)
        assertEquals(main.viewModel.tabCount, tabs.adapter!!.itemCount)
        // The list is measured and laid out by hand at 800x1920 so that it binds rows and
        // findViewHolderForAdapterPosition can return one.
        tabs.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        tabs.layout(0, 0, 800, 1920)
        // Tapping a row closes the menu and moves the pager to that row's tab.
        tabs.findViewHolderForAdapterPosition(other)!!.itemView.performClick()
        assertFalse(sideMenuOpen(main))
        assertEquals(other, main.viewModel.currentPage.value)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theToolbarButtonsShowPicturesThatDiffer() {
        val main = start()
        // Only shown buttons are drawn, each into a bitmap of its own size; NATIVE graphics mode
        // makes draw produce real pixels.
        val pictures = BottomToolbar.buttons.map { main.findViewById<ImageButton>(it.buttonId) }.filter { it.isShown }.map { button ->
            Bitmap.createBitmap(button.width, button.height, Bitmap.Config.ARGB_8888).also { button.draw(Canvas(it)) }
        }
        assertTrue(pictures.size > 1)
        // Each pair is compared once, so n pictures take n(n-1)/2 checks, for example 10 checks
        // for 5 buttons.
        pictures.forEachIndexed { i, picture -> pictures.drop(i + 1).forEach { assertFalse(picture.sameAs(it)) } }
    }

    @Test
    fun aTapOnTheTabStripsCentreReloadsThePage() {
        val main = start()
        main.binding.pager.setCurrentItem(main.viewModel.deckValue.indexOfFirst { it.type == PaneType.TW_HOME_TIMELINE }, false)
        // The home page must show status rows and have no job running, so the reload below starts
        // from an idle page.
        val home = MainScreen.waitFor("the home rows") {
            main.getCurrentFragmentAs(TimelineFragment::class.java)?.takeIf { f -> f.viewModel.mStatusList.any { it is StatusListData } && !f.pagerFragmentViewModel.isCurrentJobRunning() }
        }
        // The post exists only on the server until the page loads again.
        val posted = Twitter4JUtil.getTwitterInstance().updateStatus("new on top").id
        val strip = main.binding.pagerTabStrip
        assertTrue(strip.width > 0)
        // A down and then an up event at the strip's centre make a single tap.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, strip.width / 2f, strip.height / 2f, 0))
        }
        // The reload has brought the new post into the first row.
        MainScreen.waitFor("the new post on top") { (home.viewModel.mStatusList.firstOrNull() as? StatusListData)?.takeIf { it.status?.id == posted } }
    }

    @Test
    fun longBackOpensTheSideMenuBackClosesItThenFinishes() {
        val main = start()
        // The same two events are reused for every press.
        val down = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        val up = KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)
        main.onKeyDown(KeyEvent.KEYCODE_BACK, down)
        // onKeyLongPress between down and up turns this press into a long press, which opens the
        // side menu.
        main.onKeyLongPress(KeyEvent.KEYCODE_BACK, down)
        main.onKeyUp(KeyEvent.KEYCODE_BACK, up)
        assertTrue(sideMenuOpen(main))

        // A plain press while the menu is open closes the menu and leaves the screen running.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, down)
        main.onKeyUp(KeyEvent.KEYCODE_BACK, up)
        assertFalse(sideMenuOpen(main))
        assertFalse(main.isFinishing)

        // A plain press with the menu closed finishes the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, down)
        main.onKeyUp(KeyEvent.KEYCODE_BACK, up)
        assertTrue(main.isFinishing)
    }

    @Test
    fun menuButtonOpensTheOptionMenuWhoseAccountItemListsTheAccounts() {
        val main = start()
        main.binding.bottomToolbarLayout.menuButton.performClick()
        // The !! fails the test when no showing menu has the account item.
        val menu = shownMenuWith(main.getString(R.string.menu_show_account_list))!!
        // The click goes to the row's label view.
        rowOf(menu, main.getString(R.string.menu_show_account_list))!!.findViewById<View>(android.R.id.text1).performClick()
        idle()
        // The account list is a second dialog, with one row per account.
        assertNotNull(shownMenuWith("@alice"))
    }

    @Test
    fun sideMenuHeaderShowsTheCurrentAccountsName() {
        val name = start().findViewById<TextView>(R.id.profileName)
        // ifEmpty turns a still-empty name into null, which waitFor keeps waiting past.
        assertEquals("Alice Example", MainScreen.waitFor("the header's name") { name.text.toString().ifEmpty { null } })
    }

    @Test
    fun textSelectorCopiesTheSelectedText() {
        // The activity reads the text to select from the TEXT extra.
        val intent = Intent().setClassName(context, TextSelectorActivity::class.java.name).putExtra("TEXT", "hello world")
        val selector = Robolectric.buildActivity(TextSelectorActivity::class.java, intent).setup().get()
        val text = selector.findViewById<android.widget.EditText>(R.id.text)
        // The selection runs from 0 up to 5, the first five characters, which is "hello".
        text.setSelection(0, 5)
        selector.findViewById<View>(R.id.copy_button).performClick()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("hello", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertTrue(selector.isFinishing)
    }

    @Test
    fun appShortcutsOpenTheComposersAndTheSearch() {
        // the shortcuts the launcher reads: the resource the launcher activity names in the manifest
        val info = context.packageManager.getActivityInfo(ComponentName(context, FennoRia::class.java), PackageManager.GET_META_DATA)
        // The launcher finds the shortcut XML through the android.app.shortcuts meta-data on the
        // FennoRia activity, stored as a resource id.
        val xml = context.resources.getXml(info.metaData.getInt("android.app.shortcuts"))
        val ns = "http://schemas.android.com/apk/res/android"
        val shortcuts = mutableMapOf<String, Intent>()
        // Each intent element is keyed by its data URI, so a repeated URI would keep only the last
        // one.
        while (xml.next() != XmlPullParser.END_DOCUMENT) {
            if (xml.eventType == XmlPullParser.START_TAG && xml.name == "intent") {
                shortcuts[xml.getAttributeValue(ns, "data")] = Intent(xml.getAttributeValue(ns, "action"), Uri.parse(xml.getAttributeValue(ns, "data")))
                    .setClassName(xml.getAttributeValue(ns, "targetPackage"), xml.getAttributeValue(ns, "targetClass"))
            }
        }
        // Every shortcut must target IntentAcceptorForAppShortcuts, and running that activity
        // yields the intent it starts in turn.
        fun shortcut(uri: String): Intent {
            val intent = shortcuts.getValue(uri)
            assertEquals(IntentAcceptorForAppShortcuts::class.java.name, intent.component!!.className)
            Robolectric.buildActivity(IntentAcceptorForAppShortcuts::class.java, intent).setup()
            return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        }
        assertEquals("com.fennoria.compose.TweetComposeActivity", shortcut("fennoria://tweet").component!!.className)
        assertEquals("com.fennoria.compose.MstComposeActivity", shortcut("fennoria://toot").component!!.className)
        // getIntExtra returns 0 when FENNORIA_TYPE is missing, which fails the check.
        assertEquals(DeckType.SEARCH.rawValue, shortcut("fennoria://search").getIntExtra("FENNORIA_TYPE", 0))
    }

    @Test
    fun twitterLinksGoToTheirScreens() {
        // Robolectric's nextStartedActivity removes the intent it returns, so each call sees only
        // the intent its own link started.
        fun opened(url: String): Intent {
            Robolectric.buildActivity(TwitterIntentAccepterActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup()
            return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        }
        // A status link opens the detail screen with the status id as TARGET_DATA.
        opened("https://twitter.com/bob/status/1790000000000000104").let {
            assertEquals(DeckType.TWEET_DETAIL.rawValue, it.getIntExtra("FENNORIA_TYPE", 0))
            assertEquals("1790000000000000104", it.getStringExtra("TARGET_DATA"))
        }
        assertEquals("bob", opened("https://twitter.com/bob").getStringExtra("TARGET_DATA"))
        assertEquals("cats", opened("https://twitter.com/search?q=cats").getStringExtra("TARGET_DATA"))
        // a site page, not a user: the browser
        assertEquals(Intent.ACTION_VIEW, opened("https://twitter.com/about").action)
    }

    @Test
    fun aTweetLinkOpensThatTweet() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/dave/status/1790000000000000104"))
        Robolectric.buildActivity(TwitterIntentAccepterActivity::class.java, link).setup()
        PrefUtil.sharedPreferences.edit().putBoolean(Pref.KEY_SHOWCASE_VIEWED, true).commit()
        // The main screen starts from the intent the link accepter produced, so its deck comes
        // from that intent.
        val main = MainScreen.start(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).get()
        assertEquals(listOf(PaneType.TW_CONVERSATION), main.viewModel.deckValue.map { it.type })
        // takeIf turns an empty id list into null, so the wait goes on until rows arrive.
        val rows = MainScreen.waitFor("the tweet's row") {
            main.supportFragmentManager.fragments.filterIsInstance<TimelineFragment>().firstOrNull()
                ?.viewModel?.mStatusList?.mapNotNull { (it as? StatusListData)?.status?.id }?.takeIf { it.isNotEmpty() }
        }
        assertTrue(rows.toString(), 1790000000000000104 in rows)
    }

    @Test
    fun importDesignUrlSavesItsThemeAndColoursAndRestartsAndWithoutParametersChangesNothing() {
        val main = start()
        fun import(url: String) {
            ImportDesignUseCase(main).showImportDesignConfirm(url)
            // The dialog may be a platform or an AppCompat AlertDialog: the platform kind is tried
            // first, and the cast fails the test when the dialog is neither.
            val dialog = ShadowDialog.getLatestDialog()
            (dialog as? AlertDialog)?.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
                ?: (dialog as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
        }
        val prefs = PrefUtil.sharedPreferences
        // toMap takes a copy, so later writes do not change the snapshot.
        val before = prefs.all.toMap()
        import("http://fennoria.com/d/")
        // A URL without parameters leaves every key that starts with Theme as it was.
        assertEquals(before.filterKeys { it.startsWith("Theme") }, prefs.all.filterKeys { it.startsWith("Theme") })

        // a gradient that is no hex number is left unset, as one out of range
        import("http://fennoria.com/d/?theme=Paris&bg=ff0000&t=00ff00&b=BADBAD&g=zz")
        // The colours that follow are stored under keys ending in ThemeId.Paris.
        assertEquals("Paris", prefs.getString("Theme", null))
        assertFalse(prefs.contains("bgGradDiffLevel${ThemeId.Paris}"))
        // bg and t are saved with a leading # and turn the custom background on, while the b value
        // sets no body text colour.
        assertEquals(listOf(true, "#ff0000", "#00ff00", null), listOf(
            prefs.getBoolean("customBg${ThemeId.Paris}", false), prefs.getString("bgColor${ThemeId.Paris}", null),
            prefs.getString("titleTextColor${ThemeId.Paris}", null), prefs.getString("bodyTextColor${ThemeId.Paris}", null)
        ))
        // After the import the screen finishes and starts FennoRia again.
        assertTrue(main.isFinishing)
        assertEquals(FennoRia::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
