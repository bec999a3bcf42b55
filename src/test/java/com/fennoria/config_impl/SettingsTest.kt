/*
 * Opens the settings from the main screen's menu and works each page as a user would, then checks
 * the stored preferences and what the program reads back from them. setUp saves an account, starts
 * FennoRia and clicks the config menu item. It then builds the root ConfigActivity from the
 * started intent and keeps that start's request code. Pages are built from the intent that a root
 * row starts, and dialogs are found as the latest one showing after the main looper idles. In four
 * tests the root's result is then sent back to the main activity under that request code, and the
 * main screen's settings are checked afterwards.
 */
package com.fennoria.config_impl

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.fennoria.FennoRia
import com.fennoria.MainScreen
import com.fennoria.common.util.PrefUtil
import com.fennoria.config_impl.databinding.FragmentThemeConfigBinding
import com.fennoria.config_impl.databinding.FragmentTimelineDisplaySettingsWithPreviewBinding
import com.fennoria.config_impl.ui.ConfigActivity
import com.fennoria.config_impl.ui.ConfigFragmentBase
import com.fennoria.domain.FuncColor
import com.fennoria.domain.LabelColor
import com.fennoria.domain.MuteConfig
import com.fennoria.domain.TPColor
import com.fennoria.domain.Theme
import com.fennoria.domain.ThemeId
import com.fennoria.main.ui.RestartActivity
import com.fennoria.shared_core.FontPathConfig
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.theme.ThemeConfig
import com.fennoria.shared_core.util.SharedUtil
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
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

/**
 * Settings: opened from the main screen's menu, each page writes the setting that the
 * program reads back.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads PrefUtil.sharedPreferences afresh.
     */
    private val prefs get() = PrefUtil.sharedPreferences
    private lateinit var main: FennoRia
    private lateinit var root: ConfigActivity
    private lateinit var rootIntent: Intent
    /**
     * The request code under which the main activity started the root, used later to dispatch its
     * result.
     */
    private var rootRequestCode = 0

    @After
    fun tearDown() = MainScreen.finish()

    @Before
    fun setUp() {
        MainScreen.saveAlice()
        main = MainScreen.start().get()
        shadowOf(main).clickMenuItem(com.fennoria.R.string.menu_config)
        // nextStartedActivityForResult gives both the intent and the request code of the menu's
        // start.
        val started = shadowOf(main).nextStartedActivityForResult
        rootIntent = started.intent
        rootRequestCode = started.requestCode
        assertEquals(ConfigActivity::class.java.name, rootIntent.component!!.className)
        root = Robolectric.buildActivity(ConfigActivity::class.java, rootIntent).setup().get()
    }

    private fun ConfigActivity.row(title: String): Preference {
        // Walks the preference tree depth first, each preference followed by a group's children,
        // so rows inside categories are found too.
        fun all(g: PreferenceGroup): List<Preference> = (0 until g.preferenceCount).map(g::getPreference).flatMap { listOf(it) + ((it as? PreferenceGroup)?.let(::all) ?: emptyList()) }
        // single() requires exactly one fragment. startsWith matches titles that carry a suffix,
        // for example the mute row's count "[2]".
        return all((supportFragmentManager.fragments.single() as ConfigFragmentBase).preferenceScreen).first { it.title.toString().startsWith(title) }
    }

    /**
     * findPreference returns null when the key is not on this page.
     */
    private fun ConfigActivity.key(key: String): Preference? = (supportFragmentManager.fragments.single() as ConfigFragmentBase).findPreference(key)

    /** The settings page that the root's row opens. */
    private fun page(title: Int): ConfigActivity {
        root.row(context.getString(title)).performClick()
        // The row is expected to start another ConfigActivity for the page, which is built from
        // that started intent.
        return Robolectric.buildActivity(ConfigActivity::class.java, shadowOf(root).nextStartedActivity).setup().get()
    }

    /** The dialog on top, once the clicks before have run. */
    private fun dialog(): Dialog {
        // Idling first lets a dialog posted by the last click show before it is looked up.
        idle()
        // last with a predicate throws if no dialog is showing.
        return ShadowDialog.getShownDialogs().last { it.isShowing }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the views lay out (a spinner tells its choice, a list binds its rows on layout). */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))

    private fun View.editText(): EditText? =
        this as? EditText ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).editText() } }

    /** Types into the edit dialog on top and presses OK. */
    private fun enter(word: String) {
        val edit = dialog() as AlertDialog
        // The decor view holds the dialog's whole content, so the text box is found whatever
        // layout it sits in.
        edit.window!!.decorView.editText()!!.setText(word)
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * Builds each row fresh through getView and clicks the TextView whose text equals the label;
     * first throws if none matches.
     */
    private fun AlertDialog.pick(text: String) =
        (0 until listView.adapter.count).map { listView.adapter.getView(it, null, listView).findViewById<TextView>(android.R.id.text1) }
            .first { it.text.toString() == text }.performClick()

    /**
     * Collects the text of every TextView in the tree, parent before children.
     */
    private fun View.texts(): List<String> =
        listOfNotNull((this as? TextView)?.text?.toString()) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).texts() } } ?: emptyList())

    /** Laid out whole inside the page's window (the 320 × 470 px screen): a user sees and reaches it. */
    private fun View.onScreen(): Boolean = Rect().let { getGlobalVisibleRect(it) && height > 0 && it.height() == height }

    @Test
    fun themePageWritesTheThemeAndAColourAndPreviewsThem() {
        val page = page(R.string.config_theme)
        // Binds to the fragment's existing view to reach its widgets by name.
        val b = FragmentThemeConfigBinding.bind(page.supportFragmentManager.fragments.single().requireView())
        settle()
        // The spinner must lie wholly inside the small window, where a user can reach it.
        assertTrue(b.themeSpinner.onScreen())
        // Selects the position of the dark theme's value among the theme values.
        b.themeSpinner.setSelection(ThemeConfig.PREF_MAIN_THEME_VALUES.indexOf(ThemeId.Dark.themeValue))
        settle()
        assertEquals(ThemeId.Dark.themeValue.rawValue, prefs.getString("Theme", null))
        b.titleButton.performClick()
        (dialog() as AlertDialog).pick("#" + SharedUtil.hex(TPColor.COLOR_RED1))
        // The colour key ends with the theme id, so the colour is stored for the dark theme only.
        assertEquals("#" + SharedUtil.hex(TPColor.COLOR_RED1), prefs.getString("titleTextColor" + ThemeId.Dark, null))
        // Both colours pass through the same hex formatting, so they compare as equal strings.
        assertEquals(SharedUtil.hex(TPColor.COLOR_RED1), SharedUtil.hex(TPColor(b.textPreview.currentTextColor)))
        assertEquals(1, b.previewList.adapter!!.itemCount)

        // A cancelled result is dispatched; the main screen is expected to apply the stored theme
        // anyway.
        main.activityResultRegistry.dispatchResult(rootRequestCode, Activity.RESULT_CANCELED, null)
        assertEquals(ThemeId.Dark, Theme.currentTheme.id)
        assertEquals(SharedUtil.hex(TPColor.COLOR_RED1), SharedUtil.hex(Theme.currentTheme.titleTextColor))
    }

    @Test
    fun timelineDisplayPageRedrawsItsPreviewRow() {
        val page = page(R.string.config_timeline_display_settings_category)
        val b = FragmentTimelineDisplaySettingsWithPreviewBinding.bind(page.supportFragmentManager.fragments.single().requireView())
        settle()
        // Before the click, the preview row names the source app.
        assertTrue(b.previewList.texts().any { it.contains("via FennoRia") })
        val settings = (page.supportFragmentManager.fragments.single() as ConfigFragmentBase).listView
        // The row is looked for among the list's laid-out children by its text, since only bound
        // rows exist as views.
        val row = (0 until settings.childCount).map(settings::getChildAt).first { context.getString(R.string.config_show_source_app) in it.texts() }
        assertTrue(row.onScreen())
        row.performClick()
        settle()
        // After the click and a layout pass, the preview row no longer names the app.
        assertFalse(b.previewList.texts().any { it.contains("via FennoRia") })

        main.activityResultRegistry.dispatchResult(rootRequestCode, Activity.RESULT_CANCELED, null)
        assertFalse(TPConfig.showSourceApp.value)
    }

    @Test
    fun aFontFileIsSelectedAndCleared() {
        val advanced = page(R.string.config_advanced_settings_category)
        val uri = Uri.parse("content://documents/my.ttf")
        // The content resolver will serve these three bytes for the document Uri.
        shadowOf(context.contentResolver).registerInputStream(uri, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        advanced.row(context.getString(R.string.config_change_font)).performClick()
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Each confirmation opens the next step through the looper, and idling lets the picker
        // start.
        idle()
        // the picker's answer, as the program's activity-result path receives it
        // (the starts recorded before it, such as the page's own, are passed over)
        val picker = generateSequence { shadowOf(advanced).nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_GET_CONTENT }
        shadowOf(advanced).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The picked document is expected to be copied byte for byte to the path that
        // FontPathConfig holds.
        assertArrayEquals(byteArrayOf(1, 2, 3), File(FontPathConfig.fontPath!!).readBytes())

        advanced.row(context.getString(R.string.config_change_font)).performClick()
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        // The neutral button clears the stored font path.
        assertNull(FontPathConfig.fontPath)
    }

    @Test
    fun eachPageWritesWhatTheProgramReadsBack() {
        // A click toggles the switch; the check at the end expects false to be stored.
        page(R.string.config_search_category).key("ExcludeRTFromSearch")!!.performClick()
        val post = page(R.string.config_post_category)
        // nothing stored yet: the font size row names its default
        assertEquals("100%", post.key(TPConfig.tweetFontSize.prefKey)!!.summary.toString())
        post.key(TPConfig.showRemainTweetLength.prefKey)!!.performClick()
        page(R.string.config_image_viewer_settings_category).key("ImageViewerBackOnTap")!!.performClick()
        // unpaid: no cloud translation rows
        val translation = page(R.string.config_translation_settings_category)
        assertTrue(translation.key(TPConfig.showInlineTranslationLink.prefKey) != null)
        assertNull(translation.key(TPConfig.useCloudTranslation.prefKey))

        // menu icon colour: the blue box for the tweet actions
        val blue = LabelColor.getAllOrderedColorBoxes().first { it.defaultColor == com.fennoria.domain.TPColor.COLOR_BLUE }
        page(R.string.config_menu_icon_color).row(context.getString(R.string.config_menu_icon_color_twact)).performClick()
        (dialog() as AlertDialog).pick(context.getString(blue.defaultBoxNameId))

        // thumbnail size: 50%
        root.row(context.getString(R.string.config_one_photo_size)).performClick()
        (dialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 2, 0)

        // back on the main screen, the settings are read again
        // by its request code: the pages' own starts of ConfigActivity replace the code the shadow keeps for this intent
        main.activityResultRegistry.dispatchResult(rootRequestCode, Activity.RESULT_CANCELED, null)
        // getBoolean's default of true makes this fail if nothing was stored.
        assertFalse(prefs.getBoolean("ExcludeRTFromSearch", true))
        assertFalse(TPConfig.showRemainTweetLength.value)
        assertFalse(prefs.getBoolean("ImageViewerBackOnTap", true))
        // FuncColor is reloaded from the preferences before its colour is compared.
        FuncColor.load(prefs)
        assertEquals(blue.defaultColor, FuncColor.twitterAction)
        // Item 2 of the photo size list is expected to store 50.
        assertEquals(50, TPConfig.singlePhotoSizePercent.value)
    }

    @Test
    fun theNotificationPageTurnsOnTheIntervalNotificationWhichTheNextStartBooks() {
        // Lists the states of the unique work named notification_worker; get blocks on the future
        // until they are known.
        val work = { WorkManager.getInstance(context).getWorkInfosForUniqueWork("notification_worker").get().map { it.state } }
        assertEquals(listOf<WorkInfo.State>(), work())
        val row = page(R.string.config_notification_category).row(context.getString(R.string.config_use_interval_notification))
        assertEquals(context.getString(R.string.config_use_interval_notification_summary), row.summary.toString())
        row.performClick()

        main.activityResultRegistry.dispatchResult(rootRequestCode, Activity.RESULT_CANCELED, null)
        // The next start is expected to enqueue the worker now that the setting is on.
        MainScreen.start()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work())
    }

    @Test
    fun muteWordsAreAddedEditedSortedAndDeletedAndAnEmptyWordIsRefused() {
        val title = context.getString(R.string.config_mute_words)
        // Presses the list dialog's negative button, then types into the edit dialog that opens.
        fun add(word: String) {
            (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            enter(word)
        }
        root.row(title).performClick()
        add("")
        // the edit dialog stays, and nothing is added
        assertTrue((dialog() as AlertDialog).window!!.decorView.editText() != null)
        assertEquals(listOf<String>(), MuteConfig.words)
        dialog().dismiss()
        add("tea")
        add("coffee")
        // With two words stored, the row title reads the name followed by [2].
        assertEquals("$title[2]", root.row(title).title.toString())
        // sort, then edit tea and delete coffee
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Neutral opens sorting and positive confirms it, leaving the words in alphabetical order.
        idle()
        assertEquals(listOf("coffee", "tea"), MuteConfig.words)
        (dialog() as AlertDialog).pick("tea")
        (dialog() as AlertDialog).pick(context.getString(R.string.config_mute_edit))
        // Picking a word and then the edit item opens the edit dialog, which takes the new word.
        enter("milk")
        (dialog() as AlertDialog).pick("coffee")
        (dialog() as AlertDialog).pick(context.getString(R.string.config_mute_delete))
        idle()
        assertEquals(listOf("milk"), MuteConfig.words)
        // The words are stored as a JSON array string under MuteWords.
        assertEquals("[\"milk\"]", prefs.getString("MuteWords", null))
    }

    @Test
    fun settingsAreExportedImportedBackAndCleared() {
        val backup = page(R.string.config_backup_settings_category)
        // Written before the export, so it should appear in the exported file.
        prefs.edit().putString("UploadImageSize", "800").commit()
        // the document the picker hands back
        val uri = Uri.parse("content://documents/backup.xml")
        val file = ByteArrayOutputStream()
        // The export writes into this in-memory stream in place of a real document.
        shadowOf(context.contentResolver).registerOutputStream(uri, file)
        backup.row(context.getString(R.string.config_prefs_export)).performClick()
        // Hands the picker's answer back with the document Uri.
        shadowOf(backup).receiveResult(shadowOf(backup).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertTrue(file.toString().contains("UploadImageSize"))

        // Changed after the export, so a restored 800 shows the import took effect.
        prefs.edit().putString("UploadImageSize", "4000").commit()
        // The exported bytes are served back for the same Uri.
        shadowOf(context.contentResolver).registerInputStream(uri, ByteArrayInputStream(file.toByteArray()))
        backup.row(context.getString(R.string.config_prefs_import)).performClick()
        shadowOf(backup).receiveResult(shadowOf(backup).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("800", prefs.getString("UploadImageSize", null))
        // The import is expected to start RestartActivity from the application context.
        assertEquals(RestartActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)

        // clear: two confirmations, then the restart
        backup.row(context.getString(R.string.config_prefs_clear)).performClick()
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // After clearing, the key is gone and getString gives its null default.
        assertNull(prefs.getString("UploadImageSize", null))
        assertEquals(RestartActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }
}
