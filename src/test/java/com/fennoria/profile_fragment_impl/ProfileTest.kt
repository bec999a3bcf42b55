/*
 * Drives the profile page under Robolectric against TwitterStubServer. Each test starts the main
 * screen through MainScreen, then either turns its pager to the profile tab or opens a user's page
 * by intent. It waits until the page holds its user, and for another user the relationship too,
 * before clicking views. Clicks that open other screens are checked through the next Intent the
 * Robolectric shadow recorded. Actions that change data are checked both on the page and by asking
 * the server through the Twitter4J instance. Menus are found among the shown AlertDialogs by the
 * text of their rows, and confirmations are accepted with the positive button.
 */
package com.fennoria.profile_fragment_impl

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.FennoRia
import com.fennoria.MainScreen
import com.fennoria.R
import com.fennoria.common.util.PrefUtil
import com.fennoria.core.ProfileEditActivityAlias
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.di.ActivityProviderImpl
import com.fennoria.domain.AccountId
import com.fennoria.domain.DeckType
import com.fennoria.domain.MuteConfig
import com.fennoria.domain.MuteType
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.profile_edit.ProfileEditActivity
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import stubserver.TwitterStubServer

/** The profile page as a tab and as the user menu opens it, its menus and the edit screen, against the stand-in Twitter server. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * The Robolectric application, used to resolve string resources and to build intents.
     */
    private val context = RuntimeEnvironment.getApplication()
    private val server = TwitterStubServer()
    /**
     * A getter rather than a stored value, so the instance is fetched at each use, after setUp has
     * prepared the server.
     */
    private val twitter get() = Twitter4JUtil.getTwitterInstance()

    @Before
    fun setUp() {
        // with the mutual icons on, the follow ids the page loads make every page again, a menu's page too
        PrefUtil.sharedPreferences.edit().putBoolean(TPConfig.showMutualIcon.prefKey, false).commit()
        // Runs after the preference write, so every screen a test starts sees the mutual icons
        // off.
        MainScreen.prepare(server)
    }

    @After
    fun tearDown() = MainScreen.finish()

    /**
     * Each lambda gives null (often through takeIf) while the state is not reached yet, and its
     * value once it is; the result is therefore never null.
     */
    private fun <T> waitFor(what: String, value: () -> T?): T = MainScreen.waitFor(what, value = value)

    /** Starts the main screen (with the intent, if any) on its profile tab, once the user is loaded. */
    private fun profile(intent: Intent? = null): Pair<FennoRia, ProfileFragment> {
        val main = MainScreen.start(intent).get()
        // Picks the first deck pane of type TW_PROFILE; with no such pane, indexOfFirst gives -1.
        main.binding.pager.currentItem = main.viewModel.deckValue.indexOfFirst { it.type == PaneType.TW_PROFILE }
        // A passed intent means another user's page, so page also waits for the relationship; the
        // account's own profile has none to wait for.
        return main to page(main, intent != null)
    }

    /** The shown profile page once its user (another user's: and the relationship) is there; some actions make the pages again. */
    private fun page(main: FennoRia, other: Boolean = true) = waitFor("the profile") {
        // The view, the user and, for another user, the relationship must all be present, or
        // takeIf gives null and waiting goes on; callers ask again after actions that rebuild the
        // page.
        main.getCurrentFragmentAs(ProfileFragment::class.java)?.takeIf { it.view != null && it.user != null && (!other || it.viewModel.relationship.value != null) }
    }

    /** The profile page of this user, as the program opens it for a user. */
    private fun userPage(name: String) = profile(ActivityProviderImpl().createMainActivityIntentForUser(context, AccountId.DEFAULT, ScreenName(name), true))

    /**
     * requireView throws when the fragment has no view at that moment.
     */
    private fun view(p: ProfileFragment, id: Int): View = p.requireView().findViewById(id)

    private fun text(p: ProfileFragment, id: Int) = (view(p, id) as TextView).text.toString()

    /**
     * Of the showing list dialogs that have a matching row, the last one wins, so a submenu opened
     * from a menu is taken over its parent.
     */
    private fun shownMenuWith(text: String): AlertDialog? = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .lastOrNull { it.isShowing && it.listView != null && rowOf(it, text) != null }

    private fun rowOf(dialog: AlertDialog, text: String): View? = (0 until dialog.listView.adapter.count)
        .map { dialog.listView.adapter.getView(it, null, dialog.listView) }
        .firstOrNull { it.findViewById<TextView>(android.R.id.text1)?.text?.toString()?.startsWith(text) == true }

    /** Taps the item of the showing menu. */
    private fun tap(item: String) = rowOf(waitFor(item) { shownMenuWith(item) }, item)!!.findViewById<View>(android.R.id.text1).performClick()

    /** Taps the other button, then the item of its menu. */
    private fun otherMenu(p: ProfileFragment, item: Int) {
        view(p, R.id.another_button).performClick()
        // The item is a string resource id, resolved to the label the menu shows.
        tap(context.getString(item))
    }

    private fun ok() {
        // Accepts the latest AlertDialog that is showing; used after actions that ask for
        // confirmation.
        waitFor("a dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * nextStartedActivity takes the intent off the shadow's queue, so each call consumes one
     * started screen, and two clicks need two calls.
     */
    private fun started(main: Activity): Intent = waitFor("a started screen") { shadowOf(main).nextStartedActivity }

    /**
     * Matches the FENNORIA_TYPE extra to a DeckType by rawValue and pairs it with TARGET_DATA;
     * first throws when no type matches, as with the -1 default for a missing extra.
     */
    private fun deckOf(intent: Intent) = DeckType.values().first { it.rawValue == intent.getIntExtra("FENNORIA_TYPE", -1) } to intent.getStringExtra("TARGET_DATA")

    @Test
    fun theProfileTabShowsTheAccountAndItsCountsOpenTheTweetsFollowsFollowersAndLikes() {
        val (main, p) = profile()
        // The expected counts come from verifyCredentials, so they follow whatever the server
        // holds.
        val me = twitter.verifyCredentials()
        assertEquals(
            listOf("Alice Example", "@alice", "${me.statusesCount}", "${me.friendsCount}", "${me.followersCount}", "${me.favouritesCount}"),
            listOf(R.id.name_text, R.id.screen_name_text, R.id.tweet_count_text, R.id.following_count_text, R.id.follower_count_text, R.id.favorite_count_text).map { text(p, it) }
        )
        // On the account's own profile, the edit button shows and the follow button is gone.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(R.id.profile_edit_button, R.id.follow_button).map { view(p, it).visibility })

        view(p, R.id.following_count_text).performClick()
        assertEquals(DeckType.FOLLOW to "alice", deckOf(started(main)))
        // the whole row, beside its text, opens the same
        view(p, R.id.following_count_linear_layout).performClick()
        assertEquals(DeckType.FOLLOW to "alice", deckOf(started(main)))
        view(p, R.id.follower_count_text).performClick()
        assertEquals(DeckType.FOLLOWER to "alice", deckOf(started(main)))
        view(p, R.id.favorite_count_caption_text).performClick()
        val likes = started(main)
        assertEquals(DeckType.LIKE to "alice", deckOf(likes))
        // The likes intent is started in a new main screen to check the pane it builds: its first
        // pane is TW_LIKE for alice.
        val likesPage = MainScreen.start(likes).get().viewModel.paneInfo(0)
        assertEquals(PaneType.TW_LIKE to "alice", likesPage.type to likesPage.param.screenName?.rawValue)

        // The tweet row opens no screen; it turns this main screen's pager to the user-tweet pane.
        view(p, R.id.tweet_count_linear_layout).performClick()
        assertEquals(PaneType.TW_USER_TWEET, main.viewModel.paneInfo(main.binding.pager.currentItem).type)
        main.binding.pager.currentItem = main.viewModel.deckValue.indexOfFirst { it.type == PaneType.TW_PROFILE }
        // The page is looked up again after turning back, with no relationship to wait for on the
        // own profile.
        view(page(main, false), R.id.tweet_count_text).performClick()
        assertEquals(PaneType.TW_USER_TWEET, main.viewModel.paneInfo(main.binding.pager.currentItem).type)
    }

    @Test
    fun theUserItemOfATweetMenuOpensTheUsersTweetsWithTheProfileAndItsRelationshipBeside() {
        val main = MainScreen.start().get()
        main.binding.pager.currentItem = main.viewModel.deckValue.indexOfFirst { it.type == PaneType.TW_HOME_TIMELINE }
        val home = waitFor("the home page") { main.getCurrentFragmentAs(TimelineFragment::class.java)?.takeIf { it.view != null } }
        // bob's post
        val position = waitFor("the row") { home.viewModel.mStatusList.indexOfFirst { (it as? StatusListData)?.status?.user?.screenName == "bob" }.takeIf { it >= 0 } }
        val list = home.requireView().findViewById<RecyclerView>(R.id.list)
        list.scrollToPosition(position)
        waitFor("the row's view") {
            // Measuring and laying out a 1080x1920 frame on each attempt lets the list bind a
            // holder for the scrolled-to row.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            list.findViewHolderForAdapterPosition(position)?.itemView
        }.findViewById<View>(R.id.virtual_row).performClick()
        // Tapping the row opens a menu whose user item begins with "@bob".
        tap("@bob")

        // The started intent is run in a new main screen, whose shown pane is bob's tweets.
        val bobs = MainScreen.start(started(main)).get()
        assertEquals(PaneType.TW_USER_TWEET, bobs.viewModel.paneInfo(bobs.binding.pager.currentItem).type)
        // Passing that screen's intent makes profile wait for the relationship, as for another
        // user.
        val (_, p) = profile(bobs.intent)
        assertEquals("@bob", text(p, R.id.screen_name_text))
        // alice and bob follow each other
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE), listOf(R.id.mutual_icon, R.id.followed_text, R.id.follow_button, R.id.profile_edit_button).map { view(p, it).visibility })
        assertEquals(context.getString(R.string.following), text(p, R.id.follow_button))
    }

    @Test
    fun retweetsTurnOffAndOnAndTheFollowButtonUnfollowsAndFollowsAgain() {
        val (_, p) = userPage("bob")

        otherMenu(p, R.string.hide_retweet)
        ok()
        waitFor("retweets off") { p.viewModel.relationship.value?.takeIf { !it.isSourceWantRetweets } }
        // Turning retweets off leaves exactly one id on the server's no-retweets list.
        assertEquals(listOf(1002L), twitter.noRetweetsFriendships.iDs.toList())
        otherMenu(p, R.string.show_retweet)
        ok()
        waitFor("retweets on") { p.viewModel.relationship.value?.takeIf { it.isSourceWantRetweets } }
        assertEquals(0, twitter.noRetweetsFriendships.iDs.size)

        // On a followed user the button asks for confirmation before unfollowing; ok accepts it.
        view(p, R.id.follow_button).performClick()
        ok()
        waitFor("unfollowed") { text(p, R.id.follow_button).takeIf { it == context.getString(R.string.follow) } }
        assertFalse(twitter.showFriendship(1001, 1002).isSourceFollowingTarget)

        view(p, R.id.follow_button).performClick()
        ok()
        waitFor("followed") { text(p, R.id.follow_button).takeIf { it == context.getString(R.string.following) } }
    }

    @Test
    fun theOtherMenuOpensTheMediaTabWithItsMediaRowsAloneMutesBlocksAndAddsToAList() {
        val (main, p) = userPage("dave")

        otherMenu(p, R.string.menu_show_image_timeline)
        val media = MainScreen.start(started(main)).get()
        // Waits until a status row is there and no job runs, so the shown list is complete.
        val tweets = waitFor("the image timeline") {
            media.getCurrentFragmentAs(TimelineFragment::class.java)
                ?.takeIf { f -> f.view != null && f.viewModel.mStatusList.any { it is StatusListData } && !f.pagerFragmentViewModel.isCurrentJobRunning() }
        }
        // only dave's tweets with photos: his retweet of alice's sunset and his park photos
        assertEquals(listOf(1790000000000000109, 1790000000000000018), MainScreen.shownTweets(tweets))

        otherMenu(p, R.string.menu_mute)
        ok()
        // takeIf turns false into null, so waiting goes on until the user mute is stored.
        waitFor("muted") { MuteConfig.any(MuteType.User, "@dave").takeIf { it } }
        // Muting rebuilds the page, so later menus are opened on the page found again.
        val q = page(main)

        otherMenu(q, R.string.menu_add_list)
        // The list menu names the account's lists; "Friends" is the one checked by id 7001 below.
        tap("Friends")
        // Cursor -1 asks for the first page of members.
        waitFor("dave in the list") { twitter.getUserListMembers(7001L, -1L).map { it.screenName }.takeIf { "dave" in it } }
        // the page refuses a block while its list job still runs
        waitFor("the list job's end") { q.pagerFragmentViewModel.isCurrentJobRunning().takeIf { !it } }

        otherMenu(q, R.string.menu_misc_block_mute)
        // Block sits in a submenu; tap takes the last shown menu, which is that submenu.
        tap(context.getString(R.string.menu_block))
        ok()
        waitFor("the blocked icon") { view(q, R.id.blocking_icon).takeIf { it.visibility == View.VISIBLE } }
        // The block shows up both as the icon on the page and in the server's block list.
        assertEquals(listOf(1004L), twitter.blocksIDs.iDs.toList())
    }

    @Test
    fun theIconOpensTheViewerTheDescriptionTheTextSelectorAndTheBannerTogglesItsLength() {
        val (main, p) = profile()
        view(p, R.id.usericon_image_view).performClick()
        // Only the end of the class name is checked.
        assertTrue(started(main).component!!.className.endsWith("ImageViewerActivity"))
        view(p, R.id.description_text).performLongClick()
        // A long press on the description starts a screen that receives the text in its TEXT
        // extra.
        assertEquals("Coffee, photos and long walks.", started(main).getStringExtra("TEXT"))

        val long = TPConfig.showLongBanner.value
        view(p, R.id.background_image_view).performLongClick()
        // Compared with the value read before, so the check holds whichever way the preference
        // started.
        assertEquals(!long, TPConfig.showLongBanner.value)
    }

    @Test
    fun theBannerServedByTheServerIsShownAndItsTapOpensItInTheViewer() {
        val (main, p) = profile()
        val banner = view(p, R.id.background_image_view) as ImageView
        // The drawable stays null until the banner is loaded.
        waitFor("the banner image") { banner.drawable }
        banner.performClick()
        val intent = started(main)
        assertTrue(intent.component!!.className.endsWith("ImageViewerActivity"))
        val url = JSONObject(intent.getStringExtra("IMAGE_VIEWER_MEDIA_PARAM")!!).getJSONArray("urls").getString(0)
        // The size suffix follows showLongBanner: "1500x500" when on, "mobile_retina" otherwise;
        // the url doubles as the failure message.
        assertTrue(url, url.endsWith("/img/alice-header-600x200.png/" + if (TPConfig.showLongBanner.value) "1500x500" else "mobile_retina"))
    }

    @Test
    fun theEditScreenSavesNameBioLocationAndUrlAndTheProfileReloads() {
        val (main, p) = profile()
        view(p, R.id.profile_edit_button).performClick()
        val intent = started(main)
        // The button starts the alias component, so the test builds ProfileEditActivity itself.
        assertEquals(ProfileEditActivityAlias::class.java.name, intent.component!!.className)

        val edit = Robolectric.buildActivity(ProfileEditActivity::class.java, Intent(context, ProfileEditActivity::class.java)).setup().get()
        val fields = listOf(R.id.profile_edit_name, R.id.profile_edit_description, R.id.profile_edit_location, R.id.profile_edit_url).map { edit.findViewById<EditText>(it) }
        // Waits for the name the server holds, so the load is done before the fields are
        // overwritten.
        waitFor("the loaded fields") { fields[0].text.toString().takeIf { it == "Alice Example" } }
        listOf("Alice Renamed", "New bio", "Kyoto", "https://new.example/").forEachIndexed { i, s -> fields[i].setText(s) }
        edit.findViewById<View>(R.id.profile_edit_save).performClick()
        waitFor("the saved screen") { edit.isFinishing.takeIf { it } }
        // Saving finishes the screen with RESULT_OK, and the server then holds all four values.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        val me = twitter.verifyCredentials()
        assertEquals(listOf("Alice Renamed", "New bio", "Kyoto", "https://new.example/"), listOf(me.name, me.description, me.location, me.url))

        // Delivers that result to the main screen for the intent it started, which makes the page
        // load the user again.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null)
        waitFor("the reloaded name") { text(p, R.id.name_text).takeIf { it == "Alice Renamed" } }
    }

    @Test
    fun aUserThatDoesNotExistLeavesThePageEmptyWithTheErrorMessage() {
        val main = MainScreen.start(ActivityProviderImpl().createMainActivityIntentForUser(context, AccountId.DEFAULT, ScreenName("nobody"), true)).get()
        // The toast text is null until the error message is shown.
        waitFor("the error message") { ShadowToast.getTextOfLatestToast() }
        // single throws unless exactly one profile fragment exists.
        val p = main.supportFragmentManager.fragments.filterIsInstance<ProfileFragment>().single()
        assertNull(p.user)
        // The name view is hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, view(p, R.id.name_text).visibility)
    }
}
