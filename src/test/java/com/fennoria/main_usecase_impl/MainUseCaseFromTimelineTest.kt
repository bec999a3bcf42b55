package com.fennoria.main_usecase_impl

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.FennoRia
import com.fennoria.MainScreen
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.LabelColor
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.shared_core.util.FavLikeSelector
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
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
import stubserver.TwitterStubServer

/** The main screen's use cases as a timeline page's tweet menu starts them, against the stand-in Twitter server. */
@RunWith(RobolectricTestRunner::class)
class MainUseCaseFromTimelineTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = TwitterStubServer()

    private fun addAccount(id: Long, name: String) {
        AccountRepositoryImpl(context).addNewAccount(AccountId(id), ScreenName(name), InstanceName.twitter, "$id-$name-token", "$name-secret", "")
    }

    @Before
    fun setUp() {
        MainScreen.prepare(server, newStore = false)
        System.setProperty("twitlonger.baseURL", server.baseUrl)
    }

    @After
    fun tearDown() {
        MainScreen.finish()
        System.clearProperty("twitlonger.baseURL")
    }

    /** Runs the main looper, its clock too (a page that is not current starts loading after a delay), until the value is there. */
    private fun <T> waitFor(what: String, value: () -> T?): T = MainScreen.waitFor(what, value = value)

    /** Starts the main screen on its home tab and scrolls to the row of the tweet: the row's view, found anew each time. */
    private fun homeRowOf(statusId: Long): () -> View? {
        val main = MainScreen.start().get()
        val index = main.viewModel.deckValue.indexOfFirst { it.type == PaneType.TW_HOME_TIMELINE }
        main.binding.pager.currentItem = index
        val home = waitFor("the home page") { (main.mFragmentPagerAdapter?.getFragment(index) as? TimelineFragment)?.takeIf { it.view != null } }
        val position = waitFor("the row") {
            home.viewModel.mStatusList.indexOfFirst { (it as? StatusListData)?.status?.id == statusId }.takeIf { it >= 0 }
        }
        val list = home.requireView().findViewById<RecyclerView>(R.id.list)
        list.scrollToPosition(position)
        return {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            list.findViewHolderForAdapterPosition(position)?.itemView
        }
    }

    /** Starts the main screen on its home tab and taps the row of the tweet: its tweet menu. */
    private fun tweetMenuOf(statusId: Long): AlertDialog {
        waitFor("the row's view", homeRowOf(statusId)).findViewById<View>(R.id.virtual_row).performClick()
        return waitFor("the tweet menu") { shownMenuWith(context.getString(R.string.menu_share_tweet)) }
    }

    /** The showing list dialog that has a row of the text. */
    private fun shownMenuWith(text: String): AlertDialog? =
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing && it.listView != null && rowOf(it, text) != null }

    private fun rows(dialog: AlertDialog): List<View> =
        (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getView(it, null, dialog.listView) }

    private fun rowOf(dialog: AlertDialog, text: String): View? =
        rows(dialog).firstOrNull { it.findViewById<TextView>(android.R.id.text1)?.text?.toString()?.startsWith(text) == true }

    @Test
    fun colourLabelItemOfTheTweetMenuPutsTheUserIntoTheChosenBox() {
        // dave's post
        val menu = tweetMenuOf(1790000000000000104)
        rowOf(menu, context.getString(R.string.menu_set_color_label_dots))!!.findViewById<View>(android.R.id.text1).performClick()

        val labels = waitFor("the colour label dialog") { shownMenuWith(context.getString(R.string.no_color_label)) }
        val box = LabelColor.getAllOrderedColorBoxes()[1]
        // the rows: no label, then the boxes in order
        rows(labels)[2].findViewById<View>(android.R.id.text1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(box.color, LabelColor.getUserColor(1004))
    }

    @Test
    fun likeWithAnotherAccountPicksItFromTheAccountSelectDialog() {
        addAccount(1002, "bob")
        // alice's own post, which bob has not liked
        val menu = tweetMenuOf(1790000000000000111)
        rowOf(menu, context.getString(FavLikeSelector.favOrLike(R.string.menu_create_favorite_favorite)))!!
            .findViewById<View>(android.R.id.icon1).performClick()

        val accounts = waitFor("the account select dialog") { shownMenuWith("@bob") }
        val texts = rows(accounts).map { it.findViewById<TextView>(android.R.id.text1).text.toString() }
        assertEquals(listOf("@alice", "@bob"), texts)
        rowOf(accounts, "@bob")!!.findViewById<View>(android.R.id.text1).performClick()

        val bob = Twitter4JUtil.getTwitterInstance(AccountId(1002))
        waitFor("bob's like") { bob.showStatus(1790000000000000111).isFavorited.takeIf { it } }
    }

    @Test
    fun tappingTheCardOfATwitLongerLinkShowsTheLongPostInADialog() {
        // carol's post, whose link https://tl.gd/n1bk3r has its card once the row's data is fetched
        val row = homeRowOf(1790000000000000102)
        waitFor("the link card") { row()?.findViewById<View>(R.id.link_url_border)?.takeIf { it.visibility == View.VISIBLE } }.performClick()

        val dialog = waitFor("the long post") {
            ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing && shadowOf(it).title == "@carol" }
        }
        assertTrue(shadowOf(dialog).message.startsWith("The new bakery on 3rd street opens at seven."))
    }
}
