package com.fennoria.pf_mst_timeline_fragment_impl

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteOpenHelper
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.FennoRia
import com.fennoria.MainScreen
import com.fennoria.R
import com.fennoria.auth_impl.AccountProviderImpl
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.compose.MstComposeActivity
import com.fennoria.core.PaneInfoImpl
import com.fennoria.custom_emoji_picker.CustomEmojiPickerActivity
import com.fennoria.core.dialog.ScreenNameSelectDialogAdapter
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.MstNotificationListData
import com.fennoria.db_api.listdata.MstStatusListData
import com.fennoria.db_impl.MyDatabaseUtil
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.BottomToolbar
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.InstanceName
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.timeline_renderer_impl.TimelineAdapterViewHolder
import java.nio.file.Path
import java.time.Duration
import jp.quasatro.util.MyLogger
import mastodon4j.MastodonClient
import mastodon4j.api.Range
import mastodon4j.api.method.Bookmarks
import mastodon4j.api.method.Favourites
import mastodon4j.api.method.Notifications
import mastodon4j.api.method.Timelines
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.MastodonStubServer

/**
 * A Mastodon account's toot tabs, made by the pager from its deck, against the stand-in
 * Mastodon server: loading, paging, rows, the toot menus and what each action leaves on the server.
 */
@RunWith(RobolectricTestRunner::class)
class MstTimelineTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = MastodonStubServer()
    /**
     * Set in setUp, because the instance name includes the port, which is known only after the
     * server has started.
     */
    private lateinit var alice: com.fennoria.domain.AccountIdWIN
    /**
     * Builds a client for the test account on each access, so it always uses the instance from the
     * current setUp.
     */
    private val client: MastodonClient get() = Mastodon4jUtil.getMastodonClient(alice, MyLogger(""))

    @Before
    fun setUp() {
        // Closes and clears the database helper by reflection, so no connection from an earlier
        // test carries over.
        val helper = MyDatabaseUtil::class.java.getDeclaredField("helper").apply { isAccessible = true }
        (helper.get(MyDatabaseUtil) as? SQLiteOpenHelper)?.close()
        helper.set(MyDatabaseUtil, null)
        server.start(0, Path.of("stubs/seed.json"))
        // each server hands out the same new ids: no toot kept from an earlier test's server
        com.fennoria.db_api.DBCache.sMstStatusCache.evictAll()
        val instance = InstanceName("127.0.0.1:${server.port}")
        alice = AccountId(1001).withInstance(instance)
        // Registers account 1001 on this instance with a bearer token and empty secrets, then
        // saves it as the current account.
        AccountRepositoryImpl(context).addNewAccount(AccountId(1001), ScreenName("alice"), instance, "alice-mst-token", "", "")
        AccountProviderImpl(context).saveCurrentAccountToSharedPreferences(
            AccountId(1001), ScreenNameWIN(ScreenName("alice"), instance), "alice-mst-token", "", ""
        )
    }

    @After
    fun tearDown() {
        MainScreen.finish()
        server.stop()
    }

    /**
     * Polls value until it gives a non-null result and returns that result, passing 10 as
     * MainScreen.waitFor's limit.
     */
    private fun <T> waitFor(what: String, value: () -> T?): T = MainScreen.waitFor(what, 10, value)

    private fun start(): FennoRia = MainScreen.start().get()

    /** The deck's tab of this type made current, once its first load has ended. */
    private fun tab(main: FennoRia, type: PaneType): MstTimelineFragment {
        // Moves the pager, without animation, to the first deck entry of this type. A type not in
        // the deck gives index -1.
        main.binding.pager.setCurrentItem(main.viewModel.deckValue.indexOfFirst { it.type == type }, false)
        // A page counts only when it is a MstTimelineFragment of the requested type, has rows, and
        // no job is running. A tab whose first load returns nothing never meets this, so the wait
        // would time out.
        return waitFor("the $type page") {
            main.getCurrentFragmentAs(MstTimelineFragment::class.java)?.takeIf {
                it.paneType == type && it.viewModel.mStatusList.isNotEmpty() && !it.pagerFragmentViewModel.isCurrentJobRunning()
            }
        }
    }

    /** The row ids: toots and notifications, "P" for a pager row. */
    private fun rows(f: MstTimelineFragment): List<String> = f.viewModel.mStatusList.mapNotNull {
        when (it.type) {
            // Toot and notification rows are compared by their id.
            ListData.Type.MST_STATUS, ListData.Type.MST_NOTIFICATION -> it.id.toString()
            ListData.Type.MST_PAGER -> "P"
            else -> null
        }
    }

    /**
     * Turns a server page into row ids. Entries that are neither a Status nor a Notification fail
     * the cast.
     */
    private fun ids(statuses: List<Any>) = statuses.map { (it as? mastodon4j.api.entity.Status)?.id ?: (it as mastodon4j.api.entity.Notification).id }.map { it.toString() }

    @Test
    fun eachTootTabLoadsItsPageFromTheInstanceWithAPagerRowBelow() {
        val main = start()
        // a list's tab, added to the deck as the tab editor does
        main.viewModel.deck.add(PaneInfoImpl(PaneType.MST_LIST).also { it.param.setListId(7001) })
        main.viewModel.notifyPagerDataSetChanged.call()
        val range = Range(limit = 30)
        // Every request is executed here, before any tab is visited. Each expected list is a
        // 30-item page followed by "P" for the pager row.
        val expected = mapOf(
            PaneType.MST_HOME_TIMELINE to Timelines(client).getHome(range),
            PaneType.MST_LOCAL_TIMELINE to client.public.getLocalPublic(range),
            PaneType.MST_PUBLIC_TIMELINE to client.public.getFederatedPublic(range),
            PaneType.MST_NOTIFICATIONS to Notifications(client).getNotifications(range),
            PaneType.MST_USER_TOOTS to client.accounts.getStatuses(1001, range = range),
            PaneType.MST_FAVORITE to Favourites(client).getFavourites(range),
            PaneType.MST_BOOKMARK to Bookmarks(client).getBookmarks(range),
            PaneType.MST_LIST to Timelines(client).getListTimeline(7001, range),
        ).mapValues { ids(it.value.execute().part) + "P" }
        // associateWith builds the actual map over the same keys, so a mismatch in any tab shows
        // up in one map comparison.
        assertEquals(expected, expected.keys.associateWith { rows(tab(main, it)) })
    }

    /**
     * Posts a toot straight to the statuses endpoint as account 1001, using the bearer token and a
     * form field "status", and returns the new toot's id read from the JSON reply.
     */
    private fun post(text: String): String = okhttp3.OkHttpClient().newCall(
        okhttp3.Request.Builder().url("http://${alice.instanceName.rawValue}/api/v1/statuses").header("Authorization", "Bearer alice-mst-token")
            .post(okhttp3.FormBody.Builder().add("status", text).build()).build()
    ).execute().use { org.json.JSONObject(it.body!!.string()).getString("id") }

    /** Waits until the rows change from what they were before the action. */
    private fun afterChange(f: MstTimelineFragment, action: () -> Unit): List<String> {
        // Returns the first row list that differs from the rows before the action and has no job
        // running. An action that leaves the rows unchanged times out.
        val before = rows(f)
        action()
        return waitFor("new rows") { rows(f).takeIf { it != before && !f.pagerFragmentViewModel.isCurrentJobRunning() } }
    }

    /** The on-screen view of the row at this position. */
    private fun rowView(f: MstTimelineFragment, position: Int): View {
        // scrollToPosition only records the target. The measure and layout at 1080×1920, done
        // inside the poll, bind the rows, and the holder is null until the row is bound.
        val list = f.requireView().findViewById<RecyclerView>(R.id.list)
        list.scrollToPosition(position)
        return waitFor("the row's view") {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            list.findViewHolderForAdapterPosition(position)?.itemView
        }
    }

    /** Taps (or long-taps) the toot's row: its menu. */
    private fun menuOf(f: MstTimelineFragment, id: Long, long: Boolean = false, firstItem: String = context.getString(R.string.menu_share_toot)): AlertDialog {
        // The row is found by list id, and the row's virtual_row view gets the tap or long tap.
        // The dialog counts as this menu once an item starts with firstItem: the share-toot label
        // for the tap menu by default.
        val row = rowView(f, f.viewModel.mStatusList.indexOfFirst { it.id == id }).findViewById<View>(R.id.virtual_row)
        if (long) row.performLongClick() else row.performClick()
        return waitFor("the menu") { shownMenuWith(firstItem) }
    }

    /**
     * Takes the newest showing list dialog that has the item, so a dialog left open from an
     * earlier step is skipped.
     */
    private fun shownMenuWith(text: String): AlertDialog? =
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing && it.listView != null && rowOf(it, text) != null }

    private fun rowOf(dialog: AlertDialog, text: String): View? = (0 until dialog.listView.adapter.count)
        .map { dialog.listView.adapter.getView(it, null, dialog.listView) }
        .firstOrNull { it.findViewById<TextView>(android.R.id.text1)?.text?.toString()?.startsWith(text) == true }

    /**
     * Clicks the text1 of the item labelled by this string resource. A missing item throws at the
     * !!.
     */
    private fun pick(dialog: AlertDialog, text: Int) = rowOf(dialog, context.getString(text))!!.findViewById<View>(android.R.id.text1).performClick()

    /**
     * Confirms the most recent dialog with its positive button. The boost and delete actions ask
     * for this.
     */
    private fun yes() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    /**
     * Reads the toot again from the server, so checks see the server's state and not the row's.
     */
    private fun status(id: Long) = client.statuses.getStatus(id).execute()

    @Test
    fun refreshPutsNewTootsOnTopAndThePagerRowPagesOlderOnes() {
        // The fetch-limit preference is stored as a string. A limit of 5 makes each page five
        // toots.
        com.fennoria.common.util.PrefUtil.sharedPreferences.edit().putString(com.fennoria.common.Pref.KEY_TWEET_GET_LIMIT, "5").commit()
        val home = tab(start(), PaneType.MST_HOME_TIMELINE)
        val shown = rows(home)
        val new = post("a new toot")

        // A refresh puts the new toot above the rows shown before, pager row included. For
        // example, 5 toots plus P becomes the new toot, the 5 toots and P.
        assertEquals(listOf(new) + shown, afterChange(home) { home.doReload() })
        // 11 toots: the 6 now shown plus one older page of 5, loaded by tapping the pager row,
        // which is the last row.
        val all = ids(Timelines(client).getHome(Range(limit = 11)).execute().part)
        assertEquals(all + "P", afterChange(home) { rowView(home, rows(home).size - 1).findViewById<View>(R.id.virtual_row).performClick() })
    }

    @Test
    fun theRowsOfATootTabAreKeptInThePageStoreAndShownAgainAtTheNextStart() {
        val shown = rows(tab(start(), PaneType.MST_HOME_TIMELINE))
        // This toot must not appear: the second start shows the rows kept from the first start,
        // not a new load.
        post("posted between the two starts")
        // the kept rows, not a new load, rendered from what the store keeps
        val home = tab(start(), PaneType.MST_HOME_TIMELINE)
        assertEquals(shown, rows(home))
        // The kept row still renders a body, so the store holds enough of the toot to draw it.
        assertTrue(rowView(home, 0).findViewById<TextView>(R.id.body_text).text.isNotBlank())
    }

    @Test
    fun tootRowsShowTheContentAsTextCustomEmojiPhotosPollsAndWhoBoosted() {
        val home = tab(start(), PaneType.MST_HOME_TIMELINE)
        val emojiToot = post("Hello :blobcat: world").toLong()
        // Reloads so the emoji toot just posted gets a row.
        afterChange(home) { home.doReload() }
        fun row(id: Long) = rowView(home, home.viewModel.mStatusList.indexOfFirst { it.id == id })
        fun View.text(id: Int) = findViewById<TextView>(id).text

        val link = row(1790000000000000110).text(R.id.body_text) as android.text.Spanned
        assertEquals("New blog post: https://bob.example/posts/hello-world #blog", link.toString().trim())
        // The link text carries at least one ForegroundColorSpan.
        assertTrue(link.getSpans(0, link.length, android.text.style.ForegroundColorSpan::class.java).isNotEmpty())
        val emoji = row(emojiToot).text(R.id.body_text) as android.text.Spanned
        // Exactly one ImageSpan, covering exactly ":blobcat:", so the custom emoji is drawn as an
        // image over its shortcode.
        assertEquals(listOf(":blobcat:"), emoji.getSpans(0, emoji.length, android.text.style.ImageSpan::class.java)
            .map { emoji.substring(emoji.getSpanStart(it), emoji.getSpanEnd(it)) })
        assertEquals(View.VISIBLE, row(1790000000000000103).findViewById<View>(R.id.photo_image1).visibility)
        val poll = row(1790000000000000107)
        assertEquals(View.VISIBLE, poll.findViewById<View>(R.id.vote_text).visibility)
        // Each of the four poll options appears in the vote text.
        assertTrue(poll.text(R.id.vote_text).toString(), listOf("Vim", "Emacs", "VS Code", "Other").all { it in poll.text(R.id.vote_text) })
        val boost = row(1790000000000000024)
        // The boosted row's header starts with boosted_by_user filled with the booster's display
        // name, and the body shows the boosted toot's text.
        assertTrue(boost.text(R.id.retweet_follow_count_line_text).startsWith(context.getString(R.string.boosted_by_user, "Carol Chen")))
        assertTrue(boost.text(R.id.body_text).toString(), boost.text(R.id.body_text).contains("Three photos from the park"))
    }

    @Test
    fun favouritesAndBookmarksPageOlderFromWhereTheLastPageEnded() {
        // A limit of 2 makes each page two toots.
        com.fennoria.common.util.PrefUtil.sharedPreferences.edit().putString(com.fennoria.common.Pref.KEY_TWEET_GET_LIMIT, "2").commit()
        val main = start()
        // A 4-item page is the first page of 2 plus the next 2, which is what the tab should hold
        // after tapping its pager row once.
        val pages = mapOf(PaneType.MST_FAVORITE to Favourites(client).getFavourites(Range(limit = 4)), PaneType.MST_BOOKMARK to Bookmarks(client).getBookmarks(Range(limit = 4)))
        for ((type, request) in pages) {
            val f = tab(main, type)
            assertEquals(ids(request.execute().part) + "P", afterChange(f) { rowView(f, rows(f).size - 1).findViewById<View>(R.id.virtual_row).performClick() })
        }
    }

    @Test
    fun tootMenuActionsChangeTheTootOnTheInstanceAndInItsRow() {
        val main = start()
        val home = tab(main, PaneType.MST_HOME_TIMELINE)
        val bobsToot = 1790000000000000110
        // Looks the row up again on each call, because the list entry may be replaced when the
        // toot changes.
        fun row() = home.viewModel.mStatusList.first { it.id == bobsToot } as MstStatusListData

        // Boosting asks for confirmation and so needs yes(). Favouriting and bookmarking apply
        // directly.
        pick(menuOf(home, bobsToot), R.string.menu_boost)
        yes()
        // takeIf gives null until the flag is true, so waitFor keeps polling until the row shows
        // the boost.
        waitFor("the boost") { row().status.isReblogged.takeIf { it } }
        pick(menuOf(home, bobsToot), R.string.menu_create_favorite_favorite)
        waitFor("the favourite") { row().status.isFavourited.takeIf { it } }
        pick(menuOf(home, bobsToot), R.string.menu_add_bookmark)
        waitFor("the bookmark") { row().status.isBookmarked.takeIf { it } }
        // The server agrees with the row on all three flags.
        assertTrue(status(bobsToot).let { it.isReblogged && it.isFavourited && it.isBookmarked })

        pick(menuOf(home, bobsToot), R.string.menu_remove_boost)
        yes()
        waitFor("the boost taken back") { row().status.isReblogged.takeIf { !it } }
        pick(menuOf(home, bobsToot), R.string.menu_remove_favorite_favorite)
        waitFor("the favourite taken back") { row().status.isFavourited.takeIf { !it } }
        pick(menuOf(home, bobsToot), R.string.menu_delete_bookmark)
        waitFor("the bookmark taken back") { row().status.isBookmarked.takeIf { !it } }
        assertTrue(status(bobsToot).let { !it.isReblogged && !it.isFavourited && !it.isBookmarked })

        // reply: the composer, addressed to bob
        pick(menuOf(home, bobsToot), R.string.menu_reply)
        val reply = shadowOf(main).nextStartedActivityForResult.intent
        // The composer is started for a result, with the reply target's id and a body that starts
        // with the mention and a space.
        assertEquals(bobsToot to "@bob ", reply.getLongExtra("IN_REPLY_TO_STATUS_ID", -1) to reply.getStringExtra("BODY"))
        shadowOf(main).nextStartedActivity // the same start, in the list of all starts
        pick(menuOf(home, bobsToot), R.string.menu_share_toot)
        // The share is a plain start. Because the reply above was taken from this list, the next
        // entry is the share intent.
        val share = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared text ends with the toot's URL as the server reports it.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(status(bobsToot).url))

        // boosters, from carol's boost of dave's photos (bob and carol boosted them); a tap opens that user's toots
        pick(menuOf(home, 1790000000000000024), R.string.menu_show_rt_users)
        val boosters = waitFor("the boosters") { shownMenuWith("@bob") }
        rowOf(boosters, "@bob")!!.findViewById<View>(android.R.id.text1).performClick()
        // Tapping a booster opens that user's toots, with the screen name passed in TARGET_DATA.
        assertEquals("bob", shadowOf(main).nextStartedActivityForResult.intent.getStringExtra("TARGET_DATA"))

        // delete of an own toot: gone from the instance and the list
        val own = post("to be deleted").toLong()
        // A reload gives the new own toot a row, so its menu can offer delete.
        afterChange(home) { home.doReload() }
        pick(menuOf(home, own), R.string.common_delete)
        yes()
        waitFor("the delete") { rows(home).takeIf { own.toString() !in it } }
        // Fetching the deleted id fails, so it is gone from the server too.
        assertTrue(runCatching { status(own) }.isFailure)
    }

    @Test
    fun theNewTootButtonAndAReplyOpenTheTootComposerWhichPostsTheReply() {
        // Marks the showcase as already seen before the main screen starts.
        com.fennoria.common.util.PrefUtil.sharedPreferences.edit().putBoolean(com.fennoria.common.Pref.KEY_SHOWCASE_VIEWED, true).commit()
        val main = start()
        val home = tab(main, PaneType.MST_HOME_TIMELINE)
        // Finds the bottom toolbar button whose function is NEWTWEET and clicks it.
        main.findViewById<View>(BottomToolbar.buttons.first { it.function == BottomToolbarFunction.NEWTWEET }.buttonId).performClick()
        val newToot = shadowOf(main).nextStartedActivity
        // The new-toot button opens MstComposeActivity for the current account, passed as
        // ACCOUNT_ID and INSTANCE_NAME.
        assertEquals(MstComposeActivity::class.java.name to alice, newToot.component!!.className to
            AccountIdWIN(AccountId(newToot.getLongExtra("ACCOUNT_ID", -1)), InstanceName(newToot.getStringExtra("INSTANCE_NAME")!!)))

        val bobsToot = 1790000000000000110
        pick(menuOf(home, bobsToot), R.string.menu_reply)
        val reply = shadowOf(main).nextStartedActivityForResult.intent
        // The reply intent resolves to a registered activity, so it can be used to build the
        // composer.
        assertTrue(context.packageManager.resolveActivity(reply, 0) != null)
        val compose = Robolectric.buildActivity(MstComposeActivity::class.java, reply).setup().get()
        // Appending to the prefilled "@bob " gives "@bob see you there", the text checked on the
        // server.
        compose.findViewById<android.widget.EditText>(R.id.body_edit).append("see you there")
        compose.findViewById<View>(R.id.send_button).performClick()
        waitFor("the post") { compose.isFinishing.takeIf { it } }
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(compose).resultCode)
        // single() also checks that the reply is the only descendant of the toot.
        val posted = client.statuses.getContext(bobsToot).execute().descendants.single()
        assertEquals(1001L to "@bob see you there", posted.account!!.id to Mastodon4jUtil.getStatusTextWithExpandedURLs(posted))
    }

    @Test
    fun aSharedPhotoIsUploadedWithTheTootOfTheMainAccount() {
        val photo = java.io.File(context.cacheDir, "shared.png")
        // Downloads a PNG that the server serves and saves it in the cache directory as the photo
        // to share.
        okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url("http://${alice.instanceName.rawValue}/img/sunset-640x480.png").build())
            .execute().use { photo.writeBytes(it.body!!.bytes()) }
        // as the photo accepter builds it: the default account, the shared Uri
        val intent = org.koin.core.context.GlobalContext.get().get<com.fennoria.shared_api.ActivityProvider>()
            .createTootComposeActivityIntent(context, AccountIdWIN.DEFAULT).putExtra("URI", android.net.Uri.fromFile(photo))
        val compose = Robolectric.buildActivity(MstComposeActivity::class.java, intent).setup().get()
        compose.findViewById<View>(R.id.send_button).performClick()
        waitFor("the post") { compose.isFinishing.takeIf { it } }
        // Takes the first toot on account 1001's page, the one just posted, and checks it has one
        // image attachment.
        val toot = client.accounts.getStatuses(1001).execute().part.first()
        assertEquals(listOf("image"), toot.mediaAttachments.map { it.type })
    }

    @Test
    fun emojiReactionsAreAddedFromTheSubMenuListedAndASecondOneIsRefused() {
        val main = start()
        val toots = tab(main, PaneType.MST_USER_TOOTS)
        val sunset = 1790000000000000103
        fun subMenu(): android.widget.ListView {
            pick(menuOf(toots, sunset), R.string.menu_emoji_reaction)
            // The sub-menu is ready once its list shows two rows, one for each reaction the toot
            // already has.
            return waitFor("the reactions") { ShadowDialog.getLatestDialog()?.findViewById<android.widget.ListView>(R.id.list)?.takeIf { it.adapter?.count == 2 } }
        }
        // Clicks a part of one reaction row. emoji_linear_layout adds that reaction, and icon1
        // lists who used it.
        fun reaction(list: android.widget.ListView, index: Int, part: Int) = list.adapter.getView(index, null, list).findViewById<View>(part).performClick()

        // 👍 (bob's) is put on by alice too
        reaction(subMenu(), 0, R.id.emoji_linear_layout)
        waitFor("alice's reaction") { (toots.viewModel.mStatusList.first { it.id == sunset } as MstStatusListData).status.emojiReactioned.takeIf { it } }
        assertEquals(true, status(sunset).emojiReactions.first { it.name == "👍" }.me)
        // one reaction a toot: blobcat is refused
        reaction(subMenu(), 1, R.id.emoji_linear_layout)
        // A second reaction on the same toot is refused with this toast, and nothing is sent.
        assertEquals(context.getString(R.string.already_emoji_reactioned), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        // who reacted with 👍
        reaction(subMenu(), 0, android.R.id.icon1)
        val users = waitFor("the users") { ShadowDialog.getLatestDialog()?.findViewById<android.widget.ListView>(R.id.list)?.adapter as? ScreenNameSelectDialogAdapter }
        // The users who reacted with 👍 are compared as a set of screen names, so their order does
        // not matter.
        assertEquals(setOf("bob", "alice"), (0 until users.count).map { users.getItem(it)!!.screenName.rawValue }.toSet())
    }

    @Test
    fun aTootWithoutReactionsOpensThePickerOfTheInstancesCustomEmojiAndThePickedOneIsPutOn() {
        val main = start()
        val toots = tab(main, PaneType.MST_USER_TOOTS)
        val other = 1790000000000000111
        pick(menuOf(toots, other), R.string.menu_emoji_reaction)
        // A toot with no reactions opens the picker activity for a result. Polling waits until
        // that start appears.
        val started = waitFor("the picker") { shadowOf(main).nextStartedActivityForResult }
        val picker = Robolectric.buildActivity(CustomEmojiPickerActivity::class.java, started.intent).setup().get()
        val grid = picker.findViewById<android.widget.GridView>(R.id.emoji_grid)
        fun cell(index: Int) = grid.adapter.getView(index, null, grid)
        // Polls until a grid cell reads ":blobcat:" and returns that cell's position.
        val blobcat = waitFor("the instance's custom emoji") {
            (0 until grid.adapter.count).firstOrNull { cell(it).findViewById<TextView>(R.id.emoji_text).text.toString() == ":blobcat:" }
        }
        grid.performItemClick(cell(blobcat), blobcat, blobcat.toLong())
        assertTrue(picker.isFinishing)
        // Hands the picker's result back to the main activity, since Robolectric does not deliver
        // it on its own.
        shadowOf(main).receiveResult(started.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        waitFor("the picked reaction") { status(other).emojiReactions.firstOrNull { it.name == "blobcat" && it.me == true } }
    }

    @Test
    fun theNotificationsTabShowsAMentionsTootUnderWhoMentionedAndATapOpensItsMenu() {
        val notifications = tab(start(), PaneType.MST_NOTIFICATIONS)
        // The mention is found by the id of its status. The menu below is opened with the list
        // entry's own id.
        val mention = notifications.viewModel.mStatusList.indexOfFirst { (it as? MstNotificationListData)?.notification?.status?.id == 1790000000000000113 }
        val row = rowView(notifications, mention)
        assertEquals("@alice it was great, let's go again", row.findViewById<TextView>(R.id.body_text).text.toString().trim())
        // The header line shows the notification type and the display name of the account that
        // mentioned.
        assertEquals("mention: Dave Dev", row.findViewById<TextView>(R.id.pinned_tweet_line_text).text.toString())
        menuOf(notifications, notifications.viewModel.mStatusList[mention].id)
    }

    @Test
    fun aVoteSendsTheChosenOptionAndNothingWithoutAChoice() {
        val home = tab(start(), PaneType.MST_HOME_TIMELINE)
        val pollToot = 1790000000000000107
        fun voteDialog(): androidx.appcompat.app.AlertDialog {
            pick(menuOf(home, pollToot), R.string.choose_where_to_vote)
            return waitFor("the options") { ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog }
        }
        voteDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Gives any vote request half a second of looper time. The poll must still be unvoted
        // afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(false, status(pollToot).poll!!.voted)

        val dialog = voteDialog()
        // Chooses the option at position 2, the third one. The server then reports ownVotes as
        // [2].
        dialog.listView.performItemClick(dialog.listView.adapter.getView(2, null, dialog.listView), 2, 2)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(listOf(2), waitFor("the vote") { status(pollToot).poll!!.takeIf { it.voted }?.ownVotes })
    }

    @Test
    fun theLongTapMenusDebugItemRemovesTheRow() {
        jp.quasatro.util.TkConfig.debugMode.value = true
        val home = tab(start(), PaneType.MST_HOME_TIMELINE)
        val id = 1790000000000000110
        // The long-tap menu is told apart from the tap menu by its scroll-to-top item, and its
        // debug entry opens a further menu.
        pick(menuOf(home, id, long = true, firstItem = context.getString(R.string.menu_scroll_to_top)), R.string.menu_debug)
        // Clicks the debug menu's item carrying this exact label.
        rowOf(waitFor("the debug menu") { shownMenuWith("物理レコード削除") }, "物理レコード削除")!!.findViewById<View>(android.R.id.text1).performClick()
        assertTrue(id.toString() !in rows(home))
    }
}
