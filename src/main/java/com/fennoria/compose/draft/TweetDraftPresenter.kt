/*
 * Links the tweet composer's form to its drafts. It packs the body text, attached images and reply
 * target into a Draft and hands it to a DraftsDelegate over the tweet drafts file. On restore, it
 * writes the picked draft back into the form, the reply area and the attachment list.
 */
package com.fennoria.compose.draft

import android.widget.EditText
import com.fennoria.compose.R
import com.fennoria.compose.TweetComposeActivity
import com.fennoria.domain.ServiceType
import java.util.Date

class TweetDraftPresenter(private val mActivity: TweetComposeActivity) : DraftPresenter {
    override val serviceType: ServiceType = ServiceType.Twitter

    val delegate by lazy {
        DraftsDelegate(mActivity, TweetDraftRepository())
    }

    private fun packFormToDraftAndSavePhoto(): Draft {
        val draft = Draft().apply {
            body = mActivity.findViewById<EditText>(R.id.body_edit).text.toString()
        }
        // The same Date goes to the image save and becomes savedAt, so the draft and its image
        // save share one timestamp.
        val now = Date()
        mActivity.mFileAttachDelegate.saveImagesToDraft(draft, now)
        mActivity.mReplyData.saveToDraft(draft)
        draft.savedAt = now.time
        return draft
    }

    fun saveToDraft(): Long = delegate.saveToDraft(packFormToDraftAndSavePhoto())

    override fun addFormToDrafts(drafts: Drafts) {
        // An untouched form is not added, so picking a draft from an empty form adds no blank
        // entry to the stored list.
        if (!mActivity.isInitialInputState) {
            delegate.addCurrentDraftToDrafts(packFormToDraftAndSavePhoto(), drafts)
        }
    }

    override fun restoreDraft(drafts: Drafts, draftIndex: Int) {
        val draft = delegate.restoreDraft(drafts, draftIndex)
        mActivity.findViewById<EditText>(R.id.body_edit).setText(draft.body)
        mActivity.mReplyData.restoreFromDraft(draft)
        mActivity.setupReplyArea()
        // The list is cleared first. Keys are then sorted, so each image goes back at index i in
        // key order; for example, attached_filename1 and attached_filename2 land at 0 and 1.
        mActivity.mFileAttachDelegate.mAttachedFiles.clear()
        draft.images.keys.sorted().forEachIndexed { i, key ->
            delegate.restoreDraftImage(mActivity.mFileAttachDelegate, draft, key, i)
        }
        mActivity.mFileAttachDelegate.restoreImageViewInBackground(mActivity.mFileAttachDelegate.attachedFileCount, null)
        mActivity.mFileAttachDelegate.updateMediaSelectPreviewButtonState()
    }
}
