/*
 * Starts the main screen through MainScreen's helpers and checks the first screen in three cases.
 * With a saved account, the pager carries the default deck's tabs and an expiry dialog shows over
 * them. The dialog's OK button finishes the activity. Without an account, the start hands on to
 * the login screen and finishes. tearDown passes the end of every test to MainScreen.finish.
 */
package com.fennoria

import android.app.AlertDialog
import android.os.Looper
import android.widget.TextView
import com.fennoria.shared_core.util.FavLikeSelector
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** The program's start (the Application of the manifest, then FennoRia), with and without a saved account. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @After
    fun tearDown() = MainScreen.finish()

    @Test
    fun startShowsTheTabsOfTheAccountsDeckBehindTheExpiryDialog() {
        MainScreen.saveAlice()
        val activity = MainScreen.start().get()

        val pager = activity.binding.pager
        val adapter = pager.adapter!!
        // Reads each page's title from the adapter rather than the strip, so all twelve tabs are
        // compared and not only those the strip draws.
        val titles = (0 until adapter.count).map { adapter.getPageTitle(it).toString() }
        // the default deck of a Twitter account (no deck saved)
        val expected = listOf(
            R.string.pane_name_trend, R.string.pane_name_search, R.string.pane_name_profile, R.string.pane_name_timeline,
            R.string.pane_name_reply, R.string.pane_name_mytweet, FavLikeSelector.favOrLike(R.string.pane_name_favorite_favorite),
            R.string.pane_name_bookmark, R.string.pane_name_thread_list, R.string.pane_name_lists, R.string.pane_name_rt_of_me,
            R.string.pane_name_quoted_tweets,
        ).map(activity::getString)
        // List equality is order-sensitive, so a missing, extra or moved tab fails here.
        assertEquals(expected, titles)
        // the strip on screen names the current tab
        val strip = activity.binding.pagerTabStrip
        // mapNotNull drops the strip's children that are not TextViews, leaving only its labels.
        val stripTexts = (0 until strip.childCount).mapNotNull { (strip.getChildAt(it) as? TextView)?.text?.toString() }
        // The strip's texts are the failure message, so a miss prints what it did show. Only the
        // current tab's title is required.
        assertTrue(stripTexts.toString(), titles[pager.currentItem] in stripTexts)

        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun expiryDialogIsShownAndItsOkFinishesTheActivity() {
        MainScreen.saveAlice()
        val activity = MainScreen.start().get()

        // without a server the start's other loads may show their error too: the expiry dialog is one of the dialogs
        val expired = activity.getString(R.string.expiration_date_exceeded)
        // first with a predicate throws if no shown AlertDialog has the expiry title, which fails
        // the test instead of picking the wrong dialog.
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().first { shadowOf(it).title.toString() == expired }
        assertTrue(dialog.isShowing)
        assertFalse(activity.isFinishing)

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The button's click reaches the dialog's listener through the main looper. Idling runs
        // that queued work before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutAnAccountTheStartGoesToTheLoginScreen() {
        val activity = MainScreen.start().get()

        // nextStartedActivity is null when nothing was started, and the !! would then fail. The
        // target class is compared by its name.
        assertEquals("com.fennoria.login.ui.LoginActivity", shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
