/*
 * Checks the shared date, HTML and image-folder helpers under Robolectric, comparing against the
 * test application's string resources rather than fixed English text. Every helper reads
 * MyContext, which setUp fills before any test runs. The image-folder test relies on each test
 * starting with no folder saved.
 */
package com.fennoria.shared_core

import android.content.Context
import android.text.style.URLSpan
import com.fennoria.shared_core.util.TPDateTimeUtil
import com.fennoria.shared_core.util.TPHtmlUtil
import java.io.File
import java.util.Date
import jp.quasatro.util.MyContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SharedCoreUtilTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        MyContext.setContext(context)
    }

    /**
     * Formats a moment the given number of seconds before now; a negative count gives a moment in
     * the future.
     */
    private fun ago(seconds: Long) = TPDateTimeUtil.formatDateTextOrElapsedTime(context, Date(System.currentTimeMillis() - seconds * 1000)).toString()

    @Test
    fun elapsedTimeIsInMinutesUpToAnHourThenHoursThenTheDate() {
        // Only the text after a space is compared, so whatever precedes it goes unchecked. Thirty
        // seconds reads as 0 minutes, and a moment ten minutes ahead (ago(-600)) reads the same
        // way rather than as a negative count.
        assertTrue(ago(30).endsWith(" " + context.getString(R.string.view_date_minute_ago, 0L)))
        assertTrue(ago(-600).endsWith(" " + context.getString(R.string.view_date_minute_ago, 0L)))
        // At the boundary, exactly 3600 seconds still reads as 60 minutes, while 3601 switches to
        // 1 hour.
        assertTrue(ago(3600).endsWith(" " + context.getString(R.string.view_date_minutes_ago, 60L)))
        assertTrue(ago(3601).endsWith(" " + context.getString(R.string.view_date_hour_ago, 1L)))
        assertTrue(ago(7200).endsWith(" " + context.getString(R.string.view_date_hours_ago, 2L)))
        // At 24 hours the elapsed form is dropped, and the plain date text of formatDateText is
        // returned instead.
        val dayAgo = Date(System.currentTimeMillis() - 24 * 3600 * 1000L)
        assertEquals(TPDateTimeUtil.formatDateText(context, dayAgo), TPDateTimeUtil.formatDateTextOrElapsedTime(context, dayAgo))

        // Mastodon's ISO times; what does not parse is shown as it came
        assertEquals(
            TPDateTimeUtil.formatDateText(context, Date(1575776913000L)),
            TPDateTimeUtil.formatDateTextOrElapsedTimeForMastodonDateString(context, "2019-12-08T12:48:33.901+09:00")
        )
        // For the ISO case above, the +09:00 offset must be honoured for the result to equal the
        // epoch-millisecond literal.
        assertEquals("yesterday", TPDateTimeUtil.formatDateTextOrElapsedTimeForMastodonDateString(context, "yesterday"))
        // With no context there are no resources to format with, so the result is an empty string.
        assertEquals("", TPDateTimeUtil.formatDateTextOrElapsedTime(null, Date()))
    }

    @Test
    fun htmlKeepsRunsOfSpacesAndLineBreaksButNotSpacesInTags() {
        // One input holds two spaces in a row, a single space, a newline and an attribute value
        // that contains a space.
        val spanned = TPHtmlUtil.fromHtmlCompat("a  b c\nd <a href=\"x y\">link</a>")
        // The run of two spaces becomes two non-breaking spaces so it is not collapsed, while the
        // single space stays plain and the newline stays a line break.
        assertEquals("a\u00a0\u00a0b c\nd link", spanned.toString())
        // Exactly one link span comes out, and its URL keeps the space from inside the quoted
        // attribute.
        assertEquals("x y", spanned.getSpans(0, spanned.length, URLSpan::class.java).single().url)

        // The br becomes one newline, the boundary between the two paragraphs becomes a blank
        // line, and the anchor is reduced to its text.
        assertEquals("Hi\nthere\n\n@bob", TPHtmlUtil.stripMastodonStyleTagsToView("<p>Hi<br />there</p><p><a href=\"u\">@bob</a></p>"))
    }

    @Test
    fun mediaIsSavedToTheChosenFolderOrSafTreeElseToTheDefault() {
        val default = TPImageConfig.defaultImageSaveDirectory.absolutePath
        // With nothing saved yet, the setting reads back as the default folder's absolute path.
        assertEquals(default, TPImageConfig.imageSaveDirectory.value)

        // A document-tree URI is stored as given, not treated as a file path.
        val tree = "content://com.android.externalstorage.documents/tree/primary%3APictures"
        TPImageConfig.saveImageSaveDirectory(tree)
        val saf = TPImageConfig.imageSaveDirectory
        assertTrue(saf.isSAFUri)
        assertEquals(tree, saf.toUri().toString())

        // This folder under the cache dir does not exist yet; saving it must create it, as the
        // isDirectory check below shows.
        val folder = File(context.cacheDir, "pictures/fennoria")
        TPImageConfig.saveImageSaveDirectory(folder.path)
        assertEquals(folder.path, TPImageConfig.imageSaveDirectory.value)
        assertTrue(folder.isDirectory)

        // a folder that cannot be made falls back to the default
        val file = File(context.cacheDir, "plain-file").apply { writeText("x") }
        // The parent is a plain file, so the sub folder cannot be created.
        TPImageConfig.saveImageSaveDirectory(File(file, "sub").path)
        val fallback = TPImageConfig.imageSaveDirectory
        assertEquals(default, fallback.value)
        // The fallback is the plain default folder, not the tree URI saved earlier in this test.
        assertFalse(fallback.isSAFUri)
    }
}
