/*
 * Drives the main screen under Robolectric against a TwitterStubServer and checks what timeline
 * pages show and which pages their menus open. Each test starts the main activity through
 * MainScreen, turns the pager to a pane type with page, and polls with waitFor until the
 * fragment's row list holds the expected data. Row views are reached by scrolling the RecyclerView
 * to a row's adapter position. Menu items are tapped by building every adapter view of the latest
 * AlertDialog and clicking the one whose text matches a string resource. The Intent that tap
 * starts is then handed to a fresh startMain to open the resulting page.
 */
package com.fennoria.timeline_fragment_impl

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.FennoRia
import com.fennoria.MainScreen
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.RetweetUserListData
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.db_api.listdata.UserListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.DeckType
import com.fennoria.domain.PaneType
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_core.TPConfig
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import org.junit.After
import org.junit.Assert.assertEquals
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
import stubserver.TwitterStubServer

/** The rows of a timeline and the pages opened from them, against the stand-in Twitter server. */
@RunWith(RobolectricTestRunner::class)
class TwitterPagesTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new class instance for each test, so each test hands its own server to
     * prepare.
     */
    private val server = TwitterStubServer()

    @Before
    fun setUp() {
        MainScreen.prepare(server, newStore = false)
    }

    @After
    fun tearDown() = MainScreen.finish()

    /**
     * Runs the main looper until the value is there; its clock moves on with each turn, so the
     * page's delayed starts run too.
     */
    private fun <T> waitFor(what: String, value: () -> T?): T = MainScreen.waitFor(what, value = value)

    /**
     * When an intent is given, it decides the deck the new screen opens, as the tests pass intents
     * from menu taps or from createMainActivityIntent.
     */
    private fun startMain(intent: Intent? = null): FennoRia = MainScreen.start(intent).get()

    /** Turns the pager to the tab of the type and returns its fragment once the view is there. */
    private fun page(main: FennoRia, type: PaneType): PagerFragmentImpl {
        // The tab index is the position of the first pane of that type in the deck, so a deck with
        // two panes of one type always reaches the first.
        val index = main.viewModel.deckValue.indexOfFirst { it.type == type }
        main.binding.pager.setCurrentItem(index, false)
        return waitFor("the $type page") {
            // Fragments of other tabs can be attached too, so a match needs both the pane type and
            // a created view; until both hold the lambda gives null and waitFor keeps running the
            // looper.
            main.supportFragmentManager.fragments.filterIsInstance<PagerFragmentImpl>()
                .firstOrNull { it.paneInfo.type == type && it.view != null }
        }
    }

    /**
     * toList makes a new list, so later changes to mStatusList do not alter what a caller is
     * searching.
     */
    private fun TimelineFragment.rows(): List<ListData> = viewModel.mStatusList.toList()

    /**
     * Only the row's own status id is compared; -1 means no such row yet, which callers test with
     * >= 0 or takeIf.
     */
    private fun TimelineFragment.statusRow(id: Long): Int =
        rows().indexOfFirst { (it as? StatusListData)?.status?.id == id }

    /** The row's view at the position, scrolled into sight. */
    private fun TimelineFragment.rowView(position: Int): View {
        val list = requireView().findViewById<RecyclerView>(R.id.list)
        // scrollToPosition only asks for a scroll, and the view holder appears once layout has
        // run, so the lookup below is polled rather than read at once.
        list.scrollToPosition(position)
        return waitFor("row $position") { list.findViewHolderForAdapterPosition(position)?.itemView }
    }

    private fun View.text(id: Int): CharSequence = findViewById<TextView>(id).text

    /** Taps the row of the tweet, then the item of the tweet menu. */
    private fun tapTweetMenu(f: TimelineFragment, id: Long, item: Int) {
        // Idling the main looper after the tap lets the menu dialog be shown before
        // getLatestDialog reads it.
        f.rowView(f.statusRow(id)).findViewById<View>(R.id.virtual_row).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val label = context.getString(item)
        // Each item is built afresh from the adapter instead of read from the ListView's children,
        // so every position is searched whether or not it has been laid out.
        val labels = (0 until dialog.listView.adapter.count).map {
            dialog.listView.adapter.getView(it, null, dialog.listView).findViewById<TextView>(android.R.id.text1)
        }
        // Unlike a prefix match, the label must be equal; first throws when no item matches, so
        // the test fails at the tap itself.
        labels.first { it.text.toString() == label }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the item of the tweet's menu and returns the screen it starts. */
    private fun openFromTweetMenu(main: FennoRia, f: TimelineFragment, id: Long, item: Int): Intent {
        tapTweetMenu(f, id, item)
        // Robolectric removes the intent from its queue as it is read, so each call sees the next
        // screen the activity started.
        return waitFor("the started screen") { shadowOf(main).nextStartedActivity }
    }

    /** The texts of the dialog shown last. */
    private fun dialogTexts(): List<String> {
        val texts = ArrayList<String>()
        // Walks the decor view depth-first and keeps every TextView's text in view order, so the
        // title, message and button texts are all collected.
        fun collect(v: View) {
            if (v is TextView) texts.add(v.text.toString())
            if (v is android.view.ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) }
        }
        collect(ShadowDialog.getLatestDialog().window!!.decorView)
        return texts
    }

    /**
     * The user pages can hold plain user rows or retweet-user rows; mapNotNull drops rows of any
     * other type and users with no screen name.
     */
    private fun users(f: TimelineFragment) = f.rows().mapNotNull {
        (it as? UserListData)?.user?.screenName ?: (it as? RetweetUserListData)?.user?.screenName
    }

    private fun homePage(): Pair<FennoRia, TimelineFragment> {
        val main = startMain()
        val home = page(main, PaneType.TW_HOME_TIMELINE) as TimelineFragment
        // Waits only for a first status row; the assertion then requires one known tweet, and its
        // message lists type, id and status id of each row, so a wrong load shows what arrived.
        waitFor("home rows") { home.rows().takeIf { rows -> rows.any { it.type == ListData.Type.STATUS } } }
        assertTrue(home.rows().map { "${it.type}:${it.id}:${(it as? StatusListData)?.status?.id}" }.toString(), home.statusRow(1790000000000000104) >= 0)
        return main to home
    }

    @Test
    fun homeRowsShowTheUserTextWithLinksPhotosTheQuotedTweetAndTheRetweeter() {
        val (_, home) = homePage()

        // user and text with a link
        val linkRow = home.rowView(home.statusRow(1790000000000000104))
        assertTrue(linkRow.text(R.id.name_line_text).toString(), linkRow.text(R.id.name_line_text).contains("dave"))
        val body = linkRow.text(R.id.body_text)
        assertTrue(body.toString(), body.contains("coroutines"))
        assertTrue(body is Spanned && body.getSpans(0, body.length, ClickableSpan::class.java).isNotEmpty())

        // a photo
        val photoRow = home.rowView(home.statusRow(1790000000000000103))
        assertEquals(View.VISIBLE, photoRow.findViewById<View>(R.id.photo_image1).visibility)

        // the quoted tweet
        val quoteRow = home.rowView(home.statusRow(1790000000000000029))
        assertEquals(View.VISIBLE, quoteRow.findViewById<View>(R.id.quote_area_border).visibility)
        assertTrue(quoteRow.text(R.id.quote_body_text).toString(), quoteRow.text(R.id.quote_body_text).contains("Three photos from the park"))

        // dave's retweet names him
        val retweetRow = home.rowView(home.statusRow(1790000000000000109))
        assertTrue(retweetRow.text(R.id.retweet_follow_count_line_text).toString(), retweetRow.text(R.id.retweet_follow_count_line_text).contains("Dave Dev"))
    }

    @Test
    fun theTweetMenuOpensTheConversationOfAReply() {
        val (main, home) = homePage()
        val intent = openFromTweetMenu(main, home, 1790000000000000106, R.string.menu_show_conversation)

        // The intent from the menu opens a second main screen on the conversation pane; the
        // replied-to tweet and the reply both have to appear there.
        val conversation = page(startMain(intent), PaneType.TW_CONVERSATION) as TimelineFragment
        waitFor("the replied tweet") { conversation.statusRow(1790000000000000105).takeIf { it >= 0 } }
        assertTrue(conversation.statusRow(1790000000000000106) >= 0)
    }

    @Test
    fun theTweetMenuOpensTheUsersWhoRetweetedIt() {
        val (main, home) = homePage()
        val intent = openFromTweetMenu(main, home, 1790000000000000103, R.string.menu_show_rt_users)

        val rtMain = startMain(intent)
        // The retweeters page is polled until its user rows arrive, then must list exactly one
        // user.
        val retweeters = page(rtMain, PaneType.TW_RT_USERS) as TimelineFragment
        waitFor("the retweeters") { users(retweeters).takeIf { it.isNotEmpty() } }
        assertEquals(listOf("dave"), users(retweeters))
    }

    @Test
    fun theTweetMenuSearchesTheTweetsAroundATweetOnTheUsersTimeline() {
        val (main, home) = homePage()
        val intent = openFromTweetMenu(main, home, 1790000000000000104, R.string.menu_search_around_tweets)

        val userTweets = page(startMain(intent), PaneType.TW_USER_TWEET) as TimelineFragment
        // The user-tweets pane is opened for the author of the tweet, read from the pane's
        // parameter.
        assertEquals("dave", userTweets.paneInfo.param.screenName!!.rawValue)
        waitFor("the tweet searched around") { userTweets.statusRow(1790000000000000104).takeIf { it >= 0 } }

        // its pager row shows dave's tweets after and before it
        val pager = userTweets.rows().indexOfFirst { it.type == ListData.Type.SEARCH_AROUND_TWEETS_PAGER }
        // The pager row may have no virtual_row child, in which case the row's own view takes the
        // click.
        userTweets.rowView(pager).let { it.findViewById<View>(R.id.virtual_row) ?: it }.performClick()
        // Waits for a tweet that the page did not hold before the click, then checks that the
        // tweets after and before the searched one are all present.
        waitFor("the tweets around it") { userTweets.statusRow(1790000000000000034).takeIf { it >= 0 } }
        val ids = userTweets.rows().mapNotNull { (it as? StatusListData)?.status?.id }
        assertTrue(ids.toString(), ids.containsAll(listOf(1790000000000000113, 1790000000000000104, 1790000000000000034)))
    }

    @Test
    fun theFollowPageListsTheUsersAliceFollows() {
        val intent = GlobalContext.get().get<ActivityProvider>().createMainActivityIntent(context, DeckType.FOLLOW, AccountId(1001))
            .putExtra("TARGET_DATA", "alice")
        val follows = page(startMain(intent), PaneType.TW_FOLLOW) as TimelineFragment
        waitFor("the followed users") { users(follows).takeIf { it.isNotEmpty() } }
        assertEquals(setOf("bob", "carol", "dave", "erin"), users(follows).toSet())
    }

    @Test
    fun theUserSearchPageFindsUsersByTheTypedText() {
        val intent = GlobalContext.get().get<ActivityProvider>().createMainActivityIntent(context, DeckType.SEARCH_USER, AccountId.DEFAULT)
        val search = page(startMain(intent), PaneType.TW_SEARCH_USER) as TimelineFragment
        // The search field must be shown before text is typed, and the button starts the search
        // with that text.
        assertTrue(search.requireView().findViewById<EditText>(R.id.search_edit).isShown)
        search.requireView().findViewById<EditText>(R.id.search_edit).setText("carol")
        search.requireView().findViewById<View>(R.id.search_button).performClick()
        waitFor("the found users") { users(search).takeIf { it.isNotEmpty() } }
        assertEquals(listOf("carol"), users(search))
    }

    @Test
    fun theTranslateItemHandsTheTextToTheTranslationAppWhenTheInlineLinkIsOff() {
        val (_, home) = homePage()
        val japanese = 1790000000000000040

        // The setting is changed just before the tap, so the menu sees it turned off; with the
        // inline link off, the item leads to the translation app's guide dialog.
        TPConfig.showInlineTranslationLink.value = false
        tapTweetMenu(home, japanese, R.string.menu_translate)
        // handed to the translation app (here: its install guide)
        assertTrue(dialogTexts().toString(), context.getString(R.string.translate_app_guide_dialog_title) in dialogTexts())
    }
}
