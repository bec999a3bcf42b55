/*
 * Opens the main screen on decks of Twitter pane types and checks that each tab loads the expected
 * rows from the TwitterStubServer. rows makes a tab current and waits for its fragment's rows,
 * reduced to status ids or user screen names so both kinds of pane compare as plain string sets.
 * Some tabs come from a deck saved beforehand through DeckFactory, others from main-activity
 * intents built for a deck type, with extras naming the target. Where a tab needs it, server state
 * is changed first: a block, a quote posted as bob, or a colour label member.
 */
package com.fennoria.timeline_fragment_impl

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.fennoria.FennoRia
import com.fennoria.MainScreen
import com.fennoria.core.DeckFactory
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.db_api.listdata.UserListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.DeckType
import com.fennoria.domain.InstanceName
import com.fennoria.domain.LabelColor
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import jp.quasatro.util.MyLogger
import org.junit.After
import org.junit.Assert.assertEquals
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
import twitter4j.StatusUpdate
import twitter4j.TwitterFactory
import twitter4j.conf.ConfigurationBuilder

/** The Twitter pane types the other tests leave out, each loading its rows from the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class OtherTwitterPanesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = TwitterStubServer()
    private val alice = AccountId(1001)

    @Before
    fun setUp() {
        MainScreen.prepare(server, newStore = false)
    }

    @After
    fun tearDown() = MainScreen.finish()

    private fun <T> waitFor(what: String, value: () -> T?): T = MainScreen.waitFor(what, value = value)

    /** The tab of the type made current; its rows (status ids or screen names) once loaded. */
    private fun rows(main: FennoRia, type: PaneType): Set<String> {
        // indexOfFirst picks the first pane of that type in the deck.
        main.binding.pager.setCurrentItem(main.viewModel.deckValue.indexOfFirst { it.type == type }, false)
        return waitFor("the rows of $type") {
            // The fragment is matched by its pane type, not by its pager position.
            val f = main.supportFragmentManager.fragments.filterIsInstance<TimelineFragment>().firstOrNull { it.paneInfo.type == type }
            f?.viewModel?.mStatusList?.mapNotNull {
                (it as? StatusListData)?.status?.id?.toString() ?: (it as? UserListData)?.user?.screenName
            }?.toSet()?.takeIf { it.isNotEmpty() }
        }
    }

    /**
     * The ActivityProvider comes from the Koin global context, and every intent is built for
     * alice.
     */
    private fun intent(type: DeckType) = GlobalContext.get().get<ActivityProvider>().createMainActivityIntent(context, type, alice)

    private fun start(intent: Intent? = null): FennoRia = MainScreen.start(intent).get()

    /** The blocks page's user menu takes erin off the block list. */
    private fun unblockFromTheUserMenu(main: FennoRia) {
        // The blocks tab must be the current page when this runs.
        val blocks = main.getCurrentFragmentAs(TimelineFragment::class.java)!!
        val list = blocks.mRecyclerViewPresenter.mRecyclerView
        val position = blocks.viewModel.mStatusList.indexOfFirst { it is UserListData }
        waitFor("erin's row") {
            // The list is measured and laid out at a fixed 1080 by 1920 on each round, so the row
            // at that position gets a view holder to tap.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            list.findViewHolderForAdapterPosition(position)?.itemView
        }.let { it.findViewById<View>(R.id.virtual_row) ?: it }.performClick()
        // The user menu is the newest showing dialog that has a list adapter.
        val menu = waitFor("the user menu") { ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing && it.listView?.adapter != null } }
        // Row views are built from the adapter, and the one whose text exactly matches the unblock
        // entry is chosen.
        val item = (0 until menu.listView.adapter.count).map { menu.listView.adapter.getView(it, null, menu.listView) }
            .first { it.findViewById<TextView>(android.R.id.text1).text == context.getString(R.string.menu_delete_from_block_list) }
        item.findViewById<View>(android.R.id.text1).performClick()
        // Idling lets the confirmation dialog appear before its positive button is pressed.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // This finishes only when the server's block list for alice is empty.
        waitFor("the unblock") { Twitter4JUtil.getTwitterInstance(alice).blocksIDs.iDs.takeIf { it.isEmpty() } }
    }

    @Test
    fun eachPaneTypeLoadsItsRowsFromTheServer() {
        // Blocking erin first gives the blocks tab a row to show.
        Twitter4JUtil.getTwitterInstance(alice).createBlock("erin")
        // the deck of every pane the tab editor offers
        DeckFactory(MyLogger("")).getHomeAvailablePanes(ServiceType.Twitter).save(AccountIdWIN(alice, InstanceName.twitter))
        val main = start()
        assertEquals(setOf("1790000000000000104", "1790000000000000018", "1790000000000000033"), rows(main, PaneType.TW_BOOKMARK))
        assertEquals(setOf("1790000000000000103"), rows(main, PaneType.TW_RT_OF_ME))
        assertEquals(setOf("bob", "carol", "dave"), rows(main, PaneType.TW_FOLLOWER))
        assertEquals(setOf("erin"), rows(main, PaneType.TW_BLOCKS))
        // This runs while the blocks tab is still the current page from the line above.
        unblockFromTheUserMenu(main)

        // the quoted tweets of a tweet, beside its conversation
        val conversation = intent(DeckType.CONVERSATION).putExtra("TARGET_DATA", "1790000000000000018").putExtra("SHOW_QUOTED_TWEETS_TAB", true)
        // The conversation extras name the target tweet and ask for the quoted-tweets tab beside
        // it.
        assertEquals(setOf("1790000000000000021", "1790000000000000029"), rows(start(conversation), PaneType.TW_QUOTED_TWEETS_OF_TWEET))

        // the members of a colour label, as its dialog opens them
        val box = LabelColor.getAllOrderedColorBoxes()[2]
        // The third ordered colour box is assigned to user 1004 and saved, so the label's member
        // tab has that user to find; the expected set shows that user as dave.
        LabelColor.setUserColor(1004, box.colorBoxId.rawValue.toLong())
        LabelColor.saveUsers()
        // The intent names the box by the same id that was stored for the user.
        val members = intent(DeckType.COLOR_LABEL_MEMBER).putExtra("COLOR_ID", box.colorBoxId.rawValue.toLong())
        assertEquals(setOf("dave"), rows(start(members), PaneType.TW_COLOR_LABEL_MEMBER))
    }

    @Test
    fun theQuotedTweetsTabShowsTheQuotesOfTheTabUsersTweets() {
        // bob quotes a post of alice's
        val bob = TwitterFactory(
            ConfigurationBuilder().setRestBaseURL(server.baseUrl + "/1.1/").setOAuthConsumerKey("key").setOAuthConsumerSecret("secret")
                .setOAuthAccessToken("1002-bob-token").setOAuthAccessTokenSecret("bob-secret").build()
        ).instance
        // The quote is made by attaching the URL of alice's post to bob's new status, sent with
        // bob's own tokens to the same server.
        val quote = bob.updateStatus(StatusUpdate("so true").attachmentUrl("https://twitter.com/alice/status/1790000000000000111"))
        // the home deck's tab: the tab account's tweets
        DeckFactory(MyLogger("")).getHomeAvailablePanes(ServiceType.Twitter).save(AccountIdWIN(alice, InstanceName.twitter))
        // On alice's home deck this tab lists quotes of her tweets, and the only one is bob's new
        // post.
        assertEquals(setOf(quote.id.toString()), rows(start(), PaneType.TW_QUOTED_TWEETS_OF_USER))
        // a user's, as the user menu opens them: alice's and carol's quotes of dave's photos
        val daves = intent(DeckType.QUOTED_TWEETS_OF_USER).putExtra("TARGET_DATA", "dave")
        // Opened for dave through TARGET_DATA, the tab shows the two quotes of his posts held in
        // the seed data.
        assertEquals(setOf("1790000000000000021", "1790000000000000029"), rows(start(daves), PaneType.TW_QUOTED_TWEETS_OF_USER))
    }

    @Test
    fun theBlocksAndAUsersQuotedTweetsOpenedByIntentGetTheirTab() {
        Twitter4JUtil.getTwitterInstance(alice).createBlock("erin")
        // Started from a blocks intent, the screen's deck has a blocks tab that shows erin.
        assertEquals(setOf("erin"), rows(start(intent(DeckType.BLOCKS)), PaneType.TW_BLOCKS))
        val quoted = start(intent(DeckType.QUOTED_TWEETS_OF_USER).putExtra("TARGET_DATA", "bob")).viewModel.deckValue
        // A user's quoted-tweets intent gives a deck of exactly one pane, set to that user.
        assertEquals(listOf(PaneType.TW_QUOTED_TWEETS_OF_USER to "bob"), quoted.map { it.type to it.param.screenName?.rawValue })
    }
}
