/*
 * Checks the icon alert dialog built by IconProviderImpl in a Robolectric activity. Menu rows,
 * right icons, long press and buttons each record their own entry in taps, and the order of those
 * entries shows which action ran. One test uses the default behaviour, where a row tap closes the
 * dialog; the other turns auto-close off.
 */
package com.fennoria.icon_impl

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.fennoria.domain.IconWithColor
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_impl.di.IconProviderImpl
import g3.PauseIcon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class IconAlertDialogBuilderTest {
    /**
     * JUnit makes a new instance for each test, so the activity and the taps list start fresh
     * every time.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val taps = ArrayList<String>()

    private fun newBuilder(): IconAlertDialogBuilder = IconProviderImpl().createIconAlertDialogBuilder(activity)

    /**
     * The dialog checked is the last one Robolectric recorded as shown.
     */
    private fun shownDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Asks the adapter for a new row view, with no view to recycle, so the listeners set on it can
     * be triggered directly.
     */
    private fun row(dialog: AlertDialog, position: Int): View =
        dialog.listView.adapter.getView(position, null, dialog.listView)

    @Test
    fun menuRowsAreShownAndATapRunsTheRowsActionAndCloses() {
        val builder = newBuilder()
        builder.setTitle("Menu")
        builder.addMenu("One", PauseIcon.CHECK) { taps.add("one") }
        builder.addMenu("Two", 0) { taps.add("two") }
        builder.show()

        val dialog = shownDialog()
        assertEquals(2, dialog.listView.adapter.count)
        val text = row(dialog, 1).findViewById<TextView>(android.R.id.text1)
        assertEquals("Two", text.text.toString())
        // With auto-close at its default, tapping the row text runs that row's action and
        // dismisses the dialog.
        text.performClick()
        assertEquals(listOf("two"), taps)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun withoutAutoCloseTheDialogStaysAndButtonsLongPressAndRightIconsRunTheirOwnActions() {
        val builder = newBuilder()
        builder.setAutoCloseDialog(false)
        builder.addMenu("One", 0) { taps.add("one") }
        builder.addMenu("Two", 0) { taps.add("two") }.setRightIcon(IconWithColor(PauseIcon.CHEVRON_RIGHT)) { taps.add("right") }
        builder.setLongClickAction { taps.add("long$it"); true }
        builder.setPositiveButton("OK") { taps.add("ok") }
        builder.show()
        val dialog = shownDialog()

        // a tap on the list row (not its text) goes the same way
        dialog.listView.performItemClick(row(dialog, 0), 0, 0)
        assertTrue(dialog.isShowing)
        // The long-press action receives the row position, 0, which gives "long0". It returns
        // true, so the long click counts as handled.
        assertTrue(row(dialog, 0).findViewById<TextView>(android.R.id.text1).performLongClick())
        // Tapping the right icon runs its own action and does not run the row's.
        row(dialog, 1).findViewById<View>(android.R.id.icon1).performClick()
        row(dialog, 1).findViewById<TextView>(android.R.id.text1).performClick()
        // The positive button runs its action and closes the dialog even though auto-close is off.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs any work still queued on the main looper before the checks below.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("one", "long0", "right", "two", "ok"), taps)
        assertFalse(dialog.isShowing)
    }
}
