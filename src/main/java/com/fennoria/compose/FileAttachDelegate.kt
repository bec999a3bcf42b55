package com.fennoria.compose

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import coil.load
import com.fennoria.compose.draft.Draft
import com.fennoria.compose.model.AttachedMedia
import com.fennoria.gallery.GalleryImagePickerActivity
import java.io.File
import java.util.Date
import jp.quasatro.util.TkUtil

/**
 * The images attached to a composer's form: picked in the gallery, shown as thumbnails (a tap
 * takes one off), saved with a draft.
 */
class FileAttachDelegate(private val activity: ComponentActivity, private val max: Int, private val onChanged: () -> Unit) {
    val mAttachedFiles = ArrayList<AttachedMedia>()

    val attachedFileCount: Int get() = mAttachedFiles.size

    private val galleryLauncher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.getStringArrayListExtra("SELECTED_URI_LIST")?.forEach { mAttachedFiles.add(AttachedMedia(Uri.parse(it))) }
            restoreImageViewInBackground(attachedFileCount, null)
            updateMediaSelectPreviewButtonState()
        }
    }

    fun startGallery() {
        galleryLauncher.launch(
            Intent(activity, GalleryImagePickerActivity::class.java).putExtra("IMAGE_SELECT_MAX", max - attachedFileCount)
        )
    }

    /**
     * Copies each attachment into the app's storage, so the draft keeps it after the picked Uri
     * goes away.
     */
    fun saveImagesToDraft(draft: Draft, date: Date) {
        val dir = File(activity.filesDir, "drafts").apply { mkdirs() }
        mAttachedFiles.forEachIndexed { i, media ->
            val file = File(dir, "${date.time}_$i")
            activity.contentResolver.openInputStream(media.uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
            draft.images["attached_filename${i + 1}"] = Uri.fromFile(file).toString()
        }
    }

    /**
     * Shows the first count attachments as thumbnails; coil loads them off the main thread.
     */
    fun restoreImageViewInBackground(count: Int, onDone: (() -> Unit)?) {
        val area = activity.findViewById<LinearLayout>(R.id.attached_images)
        area.removeAllViews()
        val size = TkUtil.dipToPixel(activity, 64)
        mAttachedFiles.take(count).forEachIndexed { i, media ->
            val view = ImageView(activity)
            view.load(media.uri)
            view.setOnClickListener { cancelMediaSelectionByIndex(i) }
            area.addView(view, LinearLayout.LayoutParams(size, size))
        }
        onDone?.invoke()
        onChanged()
    }

    fun updateMediaSelectPreviewButtonState() {
        val button = activity.findViewById<Button>(R.id.attach_button)
        button.text = activity.getString(R.string.write_view_picture_select) + " ($attachedFileCount/$max)"
        button.isEnabled = attachedFileCount < max
    }

    /**
     * Takes off the attachment at index, or all of them when index is null.
     */
    fun cancelMediaSelectionByIndex(index: Int?) {
        if (index == null) mAttachedFiles.clear() else mAttachedFiles.removeAt(index)
        restoreImageViewInBackground(attachedFileCount, null)
        updateMediaSelectPreviewButtonState()
    }
}
