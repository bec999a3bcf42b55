/*
 * Sends one direct message of text plus at most one image to the user whose id arrives in
 * RECIPIENT_ID. That id is kept in mReplyData.inReplyToUserId, which also picks the cached user
 * shown above the form. The attachment delegate allows one image and updates the title on every
 * change. On back, DraftsDelegate.confirmFinish decides what happens, given whether the form is
 * untouched. send runs the upload and the message through TPCoroutineUtil.runWithTwitterInstance
 * in scope, which onDestroy cancels.
 */
package com.fennoria.compose

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.compose.draft.DraftsDelegate
import com.fennoria.compose.draft.MessageDraftPresenter
import com.fennoria.compose.draft.MessageDraftRepository
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.core.util.TPCoroutineUtil
import com.fennoria.db_api.DBCache
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.UserListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.InstanceName
import com.fennoria.domain.Theme
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import com.fennoria.timeline_renderer_api.TimelineAdapterConfig
import com.fennoria.timeline_renderer_api.TimelineAdapterProvider
import java.util.LinkedList
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

/**
 * The direct message composer: text and one image to one recipient, with drafts. The result is
 * RESULT_OK once the message is sent.
 */
class MessageComposeActivity : AppCompatActivity() {
    private val logger = MyLogger("[MessageCompose]: ")
    private val sharedUtilProvider: SharedUtilProvider by inject()
    private val timelineAdapterProvider: TimelineAdapterProvider by inject()
    /**
     * Owned by this activity and cancelled in onDestroy, so coroutines started by send go with it.
     */
    private val scope = MainScope()

    private var myAccountId = AccountId.DEFAULT
    private var recipientScreenName: String? = null
    val mReplyData = ReplyData()
    /**
     * At most one attachment, and every change to the attachments rebuilds the title through
     * doUpdateTitle.
     */
    val mFileAttachDelegate = FileAttachDelegate(this, 1) { doUpdateTitle() }
    private val draftPresenter = MessageDraftPresenter(this)

    /**
     * Looked up on each access, so it is only valid after setContentView.
     */
    private val bodyEdit: EditText get() = findViewById(R.id.body_edit)

    /**
     * True while there is no text and no image; even a single space counts as text here.
     */
    val isInitialInputState: Boolean
        get() = bodyEdit.text.isEmpty() && mFileAttachDelegate.attachedFileCount == 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the window is created with this theme.
        sharedUtilProvider.setTheme(this, ThemeType.WithToolbar)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compose)

        myAccountId = AccountId(intent.getLongExtra("ACCOUNT_ID", AccountId.DEFAULT_ID))
        recipientScreenName = intent.getStringExtra("RECIPIENT_SCREEN_NAME")
        // The recipient id, -1 when absent; both sending and the reply area read it from here.
        mReplyData.inReplyToUserId = intent.getLongExtra("RECIPIENT_ID", -1L)
        // Absent when the message answers none.
        mReplyData.inReplyToStatusId = intent.getLongExtra("REPLY_TO_MESSAGE_ID", -1L)

        findViewById<TextView>(R.id.attach_button).setOnClickListener { mFileAttachDelegate.startGallery() }
        findViewById<TextView>(R.id.send_button).setOnClickListener { send() }
        val drafts = DraftsDelegate(this, MessageDraftRepository())
        findViewById<TextView>(R.id.draft_button).setOnClickListener { drafts.showDrafts(draftPresenter) }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // confirmFinish receives whether the form is untouched and a lambda that saves a
            // draft, and it decides what back does.
            override fun handleOnBackPressed() = drafts.confirmFinish(isInitialInputState) { draftPresenter.saveToDraft() }
        })
        setupReplyArea(findViewById(R.id.list))
        mFileAttachDelegate.updateMediaSelectPreviewButtonState()
        // Sets the initial title; the attach button label already ends in " (0/1)".
        doUpdateTitle()
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    fun doUpdateTitle() {
        // One image gives "@name [1]", and none gives just "@name".
        title = "@$recipientScreenName" + if (mFileAttachDelegate.attachedFileCount > 0) " [${mFileAttachDelegate.attachedFileCount}]" else ""
    }

    /**
     * Shows the recipient above the form.
     */
    fun setupReplyArea(recyclerView: RecyclerView) {
        val list = LinkedList<ListData>()
        // Nothing is shown unless the recipient is already in DBCache.
        DBCache.sUserCacheByUserId[mReplyData.inReplyToUserId]?.let { list.add(UserListData(it)) }
        RecyclerViewUtil.setupRecyclerView(recyclerView, this)
        recyclerView.adapter = timelineAdapterProvider.createTimelineAdapter(
            this, null, AccountIdWIN(myAccountId, InstanceName.twitter), list, TimelineAdapterConfig(), logger, Theme.currentTheme
        )
    }

    private fun send() {
        val text = bodyEdit.text.toString()
        // Blank text is refused even when an image is attached.
        if (text.isBlank()) {
            Toast.makeText(this, R.string.write_view_input_body, Toast.LENGTH_SHORT).show()
            return
        }
        scope.launch {
            TPCoroutineUtil.runWithTwitterInstance(this@MessageComposeActivity, logger, myAccountId, getString(R.string.send_dm_button), true, { twitter ->
                val media = mFileAttachDelegate.mAttachedFiles.firstOrNull()
                // Only the first attachment is sent; the delegate's limit of 1 keeps there from
                // being more.
                if (media == null) {
                    twitter.sendDirectMessage(mReplyData.inReplyToUserId, text)
                } else {
                    // use closes the stream after the upload, and the returned media id goes with
                    // the message.
                    val mediaId = contentResolver.openInputStream(media.uri).use { twitter.uploadMedia("image", it).mediaId }
                    twitter.sendDirectMessage(mReplyData.inReplyToUserId, text, mediaId)
                }
            }) { message, _ ->
                if (message != null) {
                    // Reached only for a non-null result. The second argument is ignored, and a
                    // null result leaves the form open with its input.
                    Toast.makeText(this@MessageComposeActivity, R.string.write_view_sent_dm, Toast.LENGTH_SHORT).show()
                    setResult(RESULT_OK)
                    finish()
                }
            }
        }
    }
}
