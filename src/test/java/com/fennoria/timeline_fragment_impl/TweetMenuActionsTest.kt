package com.fennoria.timeline_fragment_impl

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.fennoria.FennoRia
import com.fennoria.MainScreen
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.common.util.PrefUtil
import com.fennoria.core.AppCache
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.MuteConfig
import com.fennoria.domain.MuteType
import com.fennoria.domain.PaneType
import com.fennoria.domain.RecentHashtags
import com.fennoria.domain.ScreenName
import com.fennoria.domain.TapMenuShortcutButtonAction
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.FavLikeSelector
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
import stubserver.TwitterStubServer
import twitter4j.OAuth2TokenProvider
import twitter4j.v2

/** The tweet, long-tap, user and hashtag menus of a home row and what their items do, against the stand-in Twitter server. */
@RunWith(RobolectricTestRunner::class)
class TweetMenuActionsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = TwitterStubServer()
    private val twitter get() = Twitter4JUtil.getTwitterInstance(AccountId(1001))
    private lateinit var main: FennoRia
    private lateinit var home: TimelineFragment

    // carol's hike post, alice's own coffee post (#coffee, @dave), erin's (protected) library post
    private val hike = 1790000000000000112
    private val own = 1790000000000000111
    private val erins = 1790000000000000108

    @Before
    fun setUp() {
        // with the mutual icons on, the follow ids a follow loads again make every page again, this home page too
        PrefUtil.sharedPreferences.edit().putBoolean(TPConfig.showMutualIcon.prefKey, false).commit()
        MainScreen.prepare(server)
        // bookmarks need the OAuth 2.0 token that login stores
        AccountRepositoryImpl(context).updateAccountOAuth2Info(AccountId(1001), OAuth2TokenProvider.Result("bearer", 7200, "1001-alice-token", "bookmark.write", "refresh"))
        main = MainScreen.start().get()
        main.binding.pager.setCurrentItem(main.viewModel.deckValue.indexOfFirst { it.type == PaneType.TW_HOME_TIMELINE }, false)
        home = homePage()
    }

    /** The home page shown now, once it has its rows. */
    private fun homePage(): TimelineFragment = waitFor("the home rows") {
        main.getCurrentFragmentAs(TimelineFragment::class.java)
            ?.takeIf { f -> f.viewModel.mStatusList.any { it is StatusListData } && !f.pagerFragmentViewModel.isCurrentJobRunning() }
    }

    @After
    fun tearDown() {
        MainScreen.finish()
        // the mute list and the muted-status cache are kept in memory for the process: later classes' rows of dave stay unmuted
        MuteConfig.removeUser("dave")
        AppCache.sMuteStatusIdCache.evictAll()
    }

    private fun <T> waitFor(what: String, value: () -> T?): T = MainScreen.waitFor(what, value = value)

    /** The view of the home row that shows the tweet (or a retweet of it, with [retweet]), scrolled into sight. */
    private fun row(id: Long, retweet: Boolean = false): View {
        val position = waitFor("the row of $id") {
            home.viewModel.mStatusList.indexOfFirst {
                val s = (it as? StatusListData)?.status
                if (retweet) s?.retweetedStatus?.id == id else s?.id == id
            }.takeIf { it >= 0 }
        }
        val list = home.mRecyclerViewPresenter.mRecyclerView
        list.scrollToPosition(position)
        return waitFor("the row's view") {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            list.findViewHolderForAdapterPosition(position)?.itemView
        }
    }

    private fun menuOf(id: Long, retweet: Boolean = false): AlertDialog {
        openMenu(id, retweet)
        return shownMenu()
    }

    /** Taps the row once the page's last job (a load, an action) has ended. */
    private fun openMenu(id: Long, retweet: Boolean = false) {
        waitFor("the page's job") { (!home.pagerFragmentViewModel.isCurrentJobRunning()).takeIf { it } }
        row(id, retweet).findViewById<View>(R.id.virtual_row).performClick()
    }

    private fun shownMenu(): AlertDialog = waitFor("a menu") {
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing && it.listView?.adapter != null }
    }

    private fun itemOf(menu: AlertDialog, label: String): View? = (0 until menu.listView.adapter.count)
        .map { menu.listView.adapter.getView(it, null, menu.listView) }
        .firstOrNull { it.findViewById<TextView>(android.R.id.text1).text.startsWith(label) }

    /** Taps the item of the menu shown last, once it is there (its right icon with [sub]). */
    private fun tap(label: Int, sub: Boolean = false) = tap(context.getString(label), sub)

    private fun tap(label: String, sub: Boolean = false) {
        val item = waitFor("the item $label") { itemOf(shownMenu(), label) }
        item.findViewById<View>(if (sub) android.R.id.icon1 else android.R.id.text1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Answers the confirm dialog shown last with its positive button. */
    private fun confirm() {
        waitFor("a confirm dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE) }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun started(): Intent = waitFor("the started screen") { shadowOf(main).nextStartedActivity }

    private fun like(label: Int) = context.getString(FavLikeSelector.favOrLike(label))

    private fun bookmarks() = twitter.v2.getBookmarks(1001).tweets.map { it.id }

    @Test
    fun retweetLikeAndBookmarkReachTheServerAndAreUndone() {
        openMenu(hike); tap(R.string.menu_rt)
        confirm()
        waitFor("the retweet") { twitter.showStatus(hike).isRetweeted.takeIf { it } }
        waitFor("the page's job") { (!home.pagerFragmentViewModel.isCurrentJobRunning()).takeIf { it } }
        home.doReload()
        openMenu(hike, retweet = true); tap(R.string.menu_remove_rt)
        confirm()
        waitFor("the undone retweet") { (!twitter.showStatus(hike).isRetweeted).takeIf { it } }

        openMenu(hike); tap(like(R.string.menu_create_favorite_favorite))
        waitFor("the like") { twitter.showStatus(hike).isFavorited.takeIf { it } }
        openMenu(hike); tap(like(R.string.menu_remove_favorite_favorite))
        waitFor("the undone like") { (!twitter.showStatus(hike).isFavorited).takeIf { it } }

        openMenu(hike); tap(R.string.menu_add_bookmark)
        waitFor("the bookmark") { hike.takeIf { it in bookmarks() } }
    }

    @Test
    fun undoingALikeAndARetweetWithTheChosenAccountUndoesThatAccounts() {
        AccountRepositoryImpl(context).addNewAccount(AccountId(1002), ScreenName("bob"), InstanceName.twitter, "1002-bob-token", "bob-secret", "")
        PrefUtil.sharedPreferences.edit().putBoolean(TPConfig.showFavoriteConfirmDialog.prefKey, true).commit()
        TPConfig.showFavoriteConfirmDialog.value = true
        val bob = Twitter4JUtil.getTwitterInstance(AccountId(1002))
        for (account in listOf(twitter, bob)) {
            account.retweetStatus(hike)
            account.createFavorite(hike)
        }
        home.doReload()

        /** The item's confirm dialog, its account button, then bob in the account list. */
        fun undoAsBob(label: String) {
            openMenu(hike, retweet = true); tap(label)
            waitFor("a confirm dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.getButton(DialogInterface.BUTTON_NEUTRAL) }.performClick()
            tap("@bob")
        }
        undoAsBob(like(R.string.menu_remove_favorite_favorite))
        waitFor("bob's undone like") { (!bob.showStatus(hike).isFavorited).takeIf { it } }
        undoAsBob(context.getString(R.string.menu_remove_rt))
        waitFor("bob's undone retweet") { (!bob.showStatus(hike).isRetweeted).takeIf { it } }
        assertTrue(twitter.showStatus(hike).run { isFavorited && isRetweeted })
    }

    @Test
    fun ownTweetIsQuotedRepliedSharedCopiedAndDeleted() {
        openMenu(own); tap(R.string.menu_quote_tweet)
        assertTrue(started().getStringExtra("ATTACHMENT_URL")!!.endsWith("/alice/status/$own"))
        openMenu(own); tap(R.string.menu_reply)
        assertEquals(own, started().getLongExtra("IN_REPLY_TO_STATUS_ID", -1))
        openMenu(own); tap(R.string.menu_share_tweet)
        assertTrue(started().getStringExtra(Intent.EXTRA_TEXT)!!.contains("Trying out the new #coffee place"))
        openMenu(own); tap(R.string.menu_copy)
        assertTrue(started().getStringExtra("TEXT")!!.contains("Trying out the new #coffee place"))

        openMenu(own); tap(R.string.menu_remove_tweet)
        confirm()
        waitFor("the deleted tweet") { twitter.getUserTimeline().none { it.id == own }.takeIf { it } }
    }

    /** The user menu of the row's icon, then the sub-menu of the user's item. */
    private fun userMenu(id: Long, name: String) {
        waitFor("the page's job") { (!home.pagerFragmentViewModel.isCurrentJobRunning()).takeIf { it } }
        row(id).findViewById<View>(R.id.thumb_image).performClick()
        tap("@$name", sub = true)
    }

    private fun blocked() = twitter.blocksIDs.iDs.toList()

    @Test
    fun userMenusFollowAddToAListMuteBlockReportAndUnmute() {
        // carol, followed in the ids loaded at the start: unfollow, then (once the followed ids are loaded again) follow
        userMenu(hike, "carol"); tap(R.string.unfollow_confirm_title)
        confirm()
        waitFor("the unfollow") { (!AppCache.getFollowFollowerIdsRepository(AccountId(1001)).isFollowing(1003)).takeIf { it } }
        assertFalse(twitter.showFriendship(1001, 1003).isSourceFollowingTarget)
        userMenu(hike, "carol"); tap(R.string.follow_confirm_title)
        confirm()
        waitFor("the follow") { twitter.showFriendship(1001, 1003).isSourceFollowingTarget.takeIf { it } }

        // dave's post about Kotlin
        userMenu(1790000000000000104, "dave"); tap(R.string.menu_add_list)
        tap("Friends")
        waitFor("dave in the list") { twitter.getUserListMembers(7001, -1).any { it.screenName == "dave" }.takeIf { it } }
        userMenu(1790000000000000104, "dave"); tap(R.string.menu_user_mute)
        confirm()
        assertTrue(MuteConfig.any(MuteType.User, "@dave"))
        // a mute makes every page again, without dave's rows
        home = homePage()
        assertFalse(1790000000000000104 in MainScreen.shownTweets(home))

        // the long-tap menu blocks; reporting blocks too
        row(hike).findViewById<View>(R.id.virtual_row).performLongClick()
        tap(R.string.menu_block_dots)
        confirm()
        waitFor("the block") { blocked().takeIf { 1003L in it } }
        home = homePage()
        // bob's blog post
        openMenu(1790000000000000110); tap(R.string.menu_report_as_spam)
        confirm()
        waitFor("the report") { blocked().takeIf { 1002L in it } }

        // unmuted from the menu of alice's post that names him: his rows are back
        openMenu(own); tap("@dave", sub = true); tap(R.string.menu_user_mute)
        confirm()
        assertFalse(MuteConfig.any(MuteType.User, "@dave"))
        home = homePage()
        assertTrue(1790000000000000104 in MainScreen.shownTweets(home))
    }

    @Test
    fun userMenuOpensTheProfileAndTheMessageCompose() {
        row(hike).findViewById<View>(R.id.thumb_image).performClick()
        tap("@carol")
        assertEquals("carol", started().getStringExtra("TARGET_DATA"))

        userMenu(hike, "carol"); tap(R.string.menu_user_send_message)
        val compose = started()
        assertEquals("com.fennoria.compose.MessageComposeActivity", compose.component!!.className)
        assertEquals("carol", compose.getStringExtra("RECIPIENT_SCREEN_NAME"))
    }

    @Test
    fun linkAreaAndHashtagMenus() {
        // dave's post with a link: the link area's long-tap menu opens the URL
        val url = "https://kotlinlang.org/docs/coroutines-overview.html"
        assertTrue(row(1790000000000000104).findViewById<View>(R.id.link_url_border).performLongClick())
        tap(url)
        assertEquals(url, started().dataString)

        // the right icon of a hashtag item: its menu
        openMenu(own); tap("#coffee", sub = true)
        tap(R.string.hashtag_menu_remember)
        assertEquals("coffee", RecentHashtags.load(PrefUtil.sharedPreferences).first)
        openMenu(own); tap("#coffee")
        assertEquals("#coffee", started().getStringExtra("TARGET_DATA"))
    }

    @Test
    fun bottomShortcutButtonsRunTheirActions() {
        val actions = listOf(TapMenuShortcutButtonAction.QUOTE, TapMenuShortcutButtonAction.BOOKMARK, TapMenuShortcutButtonAction.FAVORITE)
        actions.forEachIndexed { i, action -> TPConfig.tapMenuButtonFunctions[i] = action }
        fun button(id: Int) = menuOf(hike).findViewById<View>(id).performClick().also { shadowOf(Looper.getMainLooper()).idle() }

        button(R.id.button1)
        assertTrue(started().getStringExtra("ATTACHMENT_URL")!!.endsWith("/carol/status/$hike"))
        button(R.id.button2)
        waitFor("the bookmark") { hike.takeIf { it in bookmarks() } }
        button(R.id.button3)
        waitFor("the like") { twitter.showStatus(hike).isFavorited.takeIf { it } }
    }

    @Test
    fun harmlessMistakesAreCaught() {
        // a protected user's tweet offers neither retweet nor quote
        val protected = menuOf(erins)
        assertNull(itemOf(protected, context.getString(R.string.menu_rt)))
        assertNull(itemOf(protected, context.getString(R.string.menu_quote_tweet)))
        protected.dismiss()

        // liked elsewhere since the row was loaded: the server refuses and the dialog says so
        twitter.createFavorite(hike)
        openMenu(hike)
        tap(like(R.string.menu_create_favorite_favorite))
        val message = context.getString(FavLikeSelector.favOrLike(R.string.cannot_favorite_duplicate_status_favorite))
        waitFor("the already-liked dialog") {
            ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
                .firstOrNull { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text?.toString() == message }
        }
    }
}
