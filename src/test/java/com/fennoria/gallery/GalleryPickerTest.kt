/*
 * Drives the gallery image picker against a fake MediaStore provider. The picker first lists
 * folders built from the images' bucket columns. Picking a folder queries that bucket's images,
 * taps select up to the maximum from the intent, and OK returns the chosen content URIs.
 * FakeMediaStore answers queries from three fixed rows and sends written files to its saved file.
 */
package com.fennoria.gallery

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.widget.GridView
import android.widget.ListView
import com.fennoria.MainScreen
import com.fennoria.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The gallery picker, over a MediaStore of three images in two folders. */
@RunWith(RobolectricTestRunner::class)
class GalleryPickerTest {
    /**
     * The lambda returns null until the view is ready; the callers use takeIf so that a view whose
     * adapter is not yet filled also counts as not ready.
     */
    private fun <T> waitFor(what: String, value: () -> T?): T = MainScreen.waitFor(what, value = value)

    @Test
    fun aFolderThenItsImagesAreShownUpToTheMaximumIsSelectedAndOkReturnsTheSelection() {
        Robolectric.buildContentProvider(FakeMediaStore::class.java).create("media")
        // A maximum of 1 means only one image can stay selected.
        val gallery = Robolectric.buildActivity(GalleryImagePickerActivity::class.java, Intent().putExtra("IMAGE_SELECT_MAX", 1)).setup().get()

        // Three rows in two buckets give two folders: Camera with two images and Screenshots with
        // one.
        val folders = waitFor("the folders") { gallery.findViewById<ListView>(android.R.id.list)?.takeIf { it.adapter?.count == 2 } }
        assertEquals("Camera", (folders.adapter.getItem(0) as GalleryFolderPickerFragment.Folder).name)
        folders.performItemClick(null, 0, 0)
        // Camera has two images, so a grid with two items shows the folder was opened.
        val grid = waitFor("the images") { gallery.findViewById<GridView>(R.id.myGridView)?.takeIf { it.adapter?.count == 2 } }
        (0..1).forEach { grid.performItemClick(grid.adapter.getView(it, null, grid), it, it.toLong()) }
        // Both images were tapped, but the title reads 1 of 1, because the maximum caps the
        // selection.
        assertEquals("Camera [1/1]", gallery.title)
        gallery.findViewById<android.view.View>(R.id.ok_button).performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(gallery).resultCode)
        // Only the first image, id 1, is returned.
        assertEquals(listOf("content://media/external/images/media/1"), shadowOf(gallery).resultIntent.getStringArrayListExtra("SELECTED_URI_LIST"))
    }
}

/** MediaStore as the gallery and the save folder see it: three images in two folders; a saved image goes to [saved]. */
class FakeMediaStore : ContentProvider() {
    /**
     * Each row holds an image id, a bucket id and a bucket display name.
     */
    private val rows = listOf(listOf(1L, "b1", "Camera"), listOf(2L, "b1", "Camera"), listOf(3L, "b2", "Screenshots"))

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        MatrixCursor(projection).apply {
            // With no selection args, all rows are returned. Otherwise the first arg is matched
            // against the bucket id.
            rows.filter { args == null || it[1] == args[0] }.forEach { row ->
                addRow(projection!!.map { mapOf("_id" to row[0], "bucket_id" to row[1], "bucket_display_name" to row[2])[it] })
            }
        }

    /**
     * Inserted items get id 9 appended to the URI.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.withAppendedPath(uri, "9")
    /**
     * Writes go to saved, which must be assigned before openFile is called.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(saved, ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE)
    /**
     * Updates report one changed row and deletes report none.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 1
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun getType(uri: Uri): String? = null
    override fun onCreate() = true

    companion object {
        lateinit var saved: File
    }
}
