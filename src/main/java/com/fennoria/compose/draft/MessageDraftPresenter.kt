/*
 * Moves the compose form's state into draft records and back. Packing reads the body text,
 * attachments and reply data from the activity into a Draft, and restoring writes a Draft back
 * into the form and rebuilds its attachments. Saving and draft-list handling are passed to a
 * DraftsDelegate backed by MessageDraftRepository.
 */
package com.fennoria.compose.draft

import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.compose.MessageComposeActivity
import com.fennoria.compose.R
import com.fennoria.domain.ServiceType
import java.util.Date
import jp.quasatro.util.MyLog

class MessageDraftPresenter(private val mActivity: MessageComposeActivity) : DraftPresenter {
    override val serviceType: ServiceType = ServiceType.Twitter

    /**
     * The delegate is built on first access, not when the presenter is constructed.
     */
    private val delegate by lazy {
        DraftsDelegate(mActivity, MessageDraftRepository())
    }

    // フォームに入力された情報をdraftに詰め込む
    private fun packFormToDraftAndSavePhoto(): Draft {
        // 入力されたテキストを取り出す
        val body = mActivity.findViewById<EditText>(R.id.body_edit).text.toString()
        MyLog.i("draft body[$body]")

        // pack to draft
        val draft = Draft().apply {
            this.body = body
        }
        // One Date is used both for saving the images and for savedAt, so the draft's images and
        // its save time share a timestamp.
        val now = Date()
        mActivity.mFileAttachDelegate.saveImagesToDraft(draft, now)
        mActivity.mReplyData.saveToDraft(draft)
        draft.savedAt = now.time

        return draft
    }

    private fun restoreToForm(draft: Draft) {
        // post to form
        mActivity.findViewById<EditText>(R.id.body_edit).setText(draft.body)
        mActivity.mReplyData.restoreFromDraft(draft)

        mActivity.setupReplyArea(mActivity.findViewById<RecyclerView>(R.id.list))

        // Current attachments are cleared first, so the form holds only what the draft restores.
        mActivity.mFileAttachDelegate.mAttachedFiles.clear()
        delegate.restoreDraftImage(mActivity.mFileAttachDelegate, draft, "attached_filename1", 0)
        mActivity.mFileAttachDelegate.restoreImageViewInBackground(
            mActivity.mFileAttachDelegate.attachedFileCount,
            null
        )
        mActivity.mFileAttachDelegate.updateMediaSelectPreviewButtonState()

        mActivity.doUpdateTitle()

        // 0件の場合はキャンセルして終わる
        if (0 == mActivity.mFileAttachDelegate.attachedFileCount) {
            mActivity.mFileAttachDelegate.cancelMediaSelectionByIndex(null)
        }
    }

    fun saveToDraft(): Long {
        val draft = packFormToDraftAndSavePhoto()
        return delegate.saveToDraft(draft)
    }

    override fun addFormToDrafts(drafts: Drafts) {
        // A form still in its initial input state adds nothing to the list.
        if (!mActivity.isInitialInputState) {
            val draft = packFormToDraftAndSavePhoto()
            delegate.addCurrentDraftToDrafts(draft, drafts)
        }
    }

    override fun restoreDraft(drafts: Drafts, draftIndex: Int) {
        val draft = delegate.restoreDraft(drafts, draftIndex)
        restoreToForm(draft)
    }
}
