package com.fennoria.compose.draft

import android.app.Activity
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.fennoria.compose.FileAttachDelegate
import com.fennoria.compose.R
import com.fennoria.compose.model.AttachedMedia

/**
 * Save, list and restore logic shared by the composers, over one repository.
 */
class DraftsDelegate(private val activity: Activity, private val repository: DraftRepository) {

    /**
     * Adds the draft to the stored drafts; returns its save time.
     */
    fun saveToDraft(draft: Draft): Long {
        val drafts = repository.load(activity)
        drafts.list.add(draft)
        repository.save(activity, drafts)
        return draft.savedAt
    }

    /**
     * The form joins the list (at its end, so the indexes shown stay right) and is stored with it
     * when a draft is restored in its place.
     */
    fun addCurrentDraftToDrafts(draft: Draft, drafts: Drafts) {
        drafts.list.add(draft)
    }

    /**
     * Takes the draft out of the list and stores the rest.
     */
    fun restoreDraft(drafts: Drafts, draftIndex: Int): Draft {
        val draft = drafts.list.removeAt(draftIndex)
        repository.save(activity, drafts)
        return draft
    }

    fun restoreDraftImage(fileAttachDelegate: FileAttachDelegate, draft: Draft, key: String, index: Int) {
        draft.images[key]?.let { fileAttachDelegate.mAttachedFiles.add(index, AttachedMedia(Uri.parse(it))) }
    }

    /**
     * Leaving a form with input asks whether to keep it as a draft (save), drop it, or stay.
     */
    fun confirmFinish(isInitialInputState: Boolean, save: () -> Unit) {
        if (isInitialInputState) {
            activity.finish()
            return
        }
        AlertDialog.Builder(activity)
            .setMessage(R.string.write_view_finish_save_confirm_message)
            .setPositiveButton(R.string.write_view_finish_save) { _, _ ->
                save()
                activity.finish()
            }
            .setNegativeButton(R.string.write_view_finish_save_discard) { _, _ -> activity.finish() }
            .setNeutralButton(R.string.write_view_finish_save_cancel, null)
            .show()
    }

    /**
     * The drafts list; picking one puts it in the form and the form in the list.
     */
    fun showDrafts(presenter: DraftPresenter) {
        val drafts = repository.load(activity)
        if (drafts.list.isEmpty()) {
            AlertDialog.Builder(activity).setMessage(R.string.no_drafts).setPositiveButton(R.string.common_ok, null).show()
            return
        }
        val items = drafts.list.map { it.body ?: "" }.toTypedArray()
        AlertDialog.Builder(activity)
            .setTitle(R.string.drafts)
            .setItems(items) { _, which ->
                presenter.addFormToDrafts(drafts)
                presenter.restoreDraft(drafts, which)
            }
            .show()
    }
}
